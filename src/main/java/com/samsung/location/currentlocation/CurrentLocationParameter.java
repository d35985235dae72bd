package com.samsung.location.currentlocation;

import android.location.Location;
import android.location.LocationManager;

import com.samsung.location.lib.CellState;

/**
 * Holds an optional location and optional cell info. validate() checks cell info before
 * coordinates, so a missing cell info reports NO_CELL_INFO even when the coordinates are fine.
 */
public class CurrentLocationParameter {
 //validate return -1 is unknown type of error
 //also returned when latitude is smaller than -90 or higher than 90
 public final static int UNKNOWN = -1;
 
 //validate return 0 is valid
 public final static int OK = 0;
 
 //INVALID_ means parameter is invalid
 //longitude is smaller than -180 or higher than 180
 public final static int INVALID_COORDINATE = -2;
 
 //null cell information
 public final static int NO_CELL_INFO = -3;
 
 //invalid network operator
 public final static int INVALID_NETWORK_OP = -4;
 
 //invalid cell id
 //cell id of -1 or cell type of 0
 public final static int INVALID_CELL_ID = -5;
 
 //invalid cell type
 //radio type of 0
 public final static int INVALID_CELL_TYPE = -6;
 
 private Location location = null;
 private CellState sCellinfo = null;
 
 public CurrentLocationParameter() {
 }
 
 /**
  * create Current Location Parameter
  * @param cellType - type of cell info
  * @param networkOp - network operator number
  * @param radioType - radio type
  * @param cellId - cell id
  * @param location - location to copy
  */
 public CurrentLocationParameter(int cellType, String networkOp, int radioType,int  cellId, Location location){
  this.sCellinfo = new CellState(cellType, networkOp, radioType, cellId);
  this.location = new Location(location);
 } 
 
 /**
  * create Current Location Parameter
  * @param location - location to copy
  */
    public CurrentLocationParameter(Location location){
     this.location = new Location(location);
 } 
 
 /**
  * Throws NullPointerException when no cell info was set, as with the location-only constructors.
  */
 public String getNetworkOp(){
  return this.sCellinfo.networkOp;
 }
 
 /**
  * set simple gps coordinates (latitude and longitude) 
  * @param latitude
  * @param longitude
  */
 public CurrentLocationParameter(double latitude, double longitude) {
  this.location = new Location(LocationManager.PASSIVE_PROVIDER);
  this.location.setLatitude(latitude); 
  this.location.setLongitude(longitude);
  // Stamped with the current wall-clock time, not the time of any fix.
  this.location.setTime(System.currentTimeMillis());
 }
 
 /**
  * set gps coordinates (latitude and longitude) 
  * @param latitude
  * @param longitude
  */
 public void setCoordinates(double latitude, double longitude) {
  // Created on demand so this also works after the no-argument constructor.
  if(this.location == null)
   this.location = new Location(LocationManager.PASSIVE_PROVIDER); 
  this.location.setLatitude(latitude); 
  this.location.setLongitude(longitude); 
  this.location.setTime(System.currentTimeMillis());
 }
 
 /**
  * set cell info for location service
  * @param cellType cell type
  * @param networkOp network operator number
  * @param radioType radio type
  * @param cellId cell id
  */
 public void setCellInfo(int cellType, String networkOp, int radioType, int cellId) {
  this.sCellinfo = new CellState(cellType, networkOp, radioType, cellId);
 }
 
 public CellState getCellInfo() {
  return sCellinfo;
 }
 
 public Location getLocation() {
  if( this.location != null) {
   // Overwrites the provider on the stored object itself on every call, so a passive provider set
   // earlier is replaced and the caller gets the shared instance.
   this.location.setProvider("slocation");
  }
  return this.location;
 }
 
 /**
  * A missing location is valid, since the location is optional.
  */
 private int validateCoordinates() {
  if(this.location == null) return CurrentLocationParameter.OK;
  double latitude = this.location.getLatitude();
  
  // an out-of-range latitude is reported as UNKNOWN
  if(latitude > 90 || latitude < -90) return CurrentLocationParameter.UNKNOWN;
  
  double longitude = this.location.getLongitude();
  // Bounds are inclusive: 180 and -180 pass, 180.5 returns INVALID_COORDINATE.
  if(longitude > 180 || longitude < -180) return CurrentLocationParameter.INVALID_COORDINATE;
  
  return CurrentLocationParameter.OK;
 }
 
 //validate parameter. 
 //if not valid. this return error code
 public int validate() {
  // The first failing check wins, e.g. networkOp "0" together with cellId -1 returns
  // INVALID_NETWORK_OP.
  if( this.sCellinfo == null) {
   return CurrentLocationParameter.NO_CELL_INFO;
  }
  
  
  if(this.sCellinfo.networkOp == null || this.sCellinfo.networkOp.length() == 0 ||
     this.sCellinfo.networkOp.equals("0")) { 
   return CurrentLocationParameter.INVALID_NETWORK_OP;
  }
  
  // A cellType of 0 is reported as INVALID_CELL_ID; INVALID_CELL_TYPE covers only radioType 0.
  if(this.sCellinfo.cellId == -1 || this.sCellinfo.cellType == 0) {
   return CurrentLocationParameter.INVALID_CELL_ID;
  }
  if(this.sCellinfo.radioType == 0) {
   return CurrentLocationParameter.INVALID_CELL_TYPE;
  }
  
  return validateCoordinates();
 }
 
 @Override
 public String toString() {
  // Returns an empty string when neither cell info nor location is set; radio type is never
  // printed.
  String tostring = "";
  if(this.sCellinfo != null) {
   tostring += "SCurrentLocationParameter cell type :"+
                this.sCellinfo.cellType+ " networkOp :" +
                this.sCellinfo.networkOp + " cell id :" +
                this.sCellinfo.cellId;
  }
  if(this.location != null) {
   tostring += " lat :" + this.location.getLatitude() + " lon :" + this.location.getLongitude();
  }
  return tostring;
 }
}
