/*
 * Stand-in for the fused-location hardware interface of an older platform, absent from SDK 35.
 * It holds only the methods that batching/SFusedLocationManager calls.
 */
package android.hardware.location;

import android.location.FusedBatchOptions;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFusedLocationHardware extends IInterface {
    int getSupportedBatchSize() throws RemoteException;

    void startBatching(int id, FusedBatchOptions batchOptions) throws RemoteException;

    void stopBatching(int id) throws RemoteException;

    void updateBatchingOptions(int id, FusedBatchOptions batchOptions) throws RemoteException;

    void requestBatchOfLocations(int batchSizeRequested) throws RemoteException;
}
