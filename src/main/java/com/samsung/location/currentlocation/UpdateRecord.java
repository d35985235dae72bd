/*
 * Wraps one CurrentLocReceiver request and adds itself to the manager's currentLocWrappers when
 * built, unless equals already finds it there; remove takes it out, and toString shows the
 * identity hash.
 */
package com.samsung.location.currentlocation;

class UpdateRecord
{
  final LocationReceiverManager manager;
  private CurrentLocReceiver request;

  UpdateRecord(LocationReceiverManager manager, CurrentLocReceiver request)
  {
    this.manager = manager;
    this.request = request;
    if (!manager.currentLocWrappers.contains(this))
    {
      manager.currentLocWrappers.add(this);
    }
  }

  void remove()
  {
    manager.currentLocWrappers.remove(this);
  }

  public CurrentLocReceiver getRequest()
  {
    return request;
  }

  public String toString()
  {
    return "UpdateRecord{" + Integer.toHexString(System.identityHashCode(this)) + "}";
  }
}
