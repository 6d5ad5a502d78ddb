package com.dradedex.agent.edge;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IEdgeInference extends IInterface {
  String DESCRIPTOR = "com.dradedex.agent.edge.IEdgeInference";
  public boolean isAvailable() throws RemoteException;
  public String classifyIntent(String prompt) throws RemoteException;
  public String locateVisualElement(byte[] screenshot, String instruction) throws RemoteException;
  public Bundle runInference(Bundle request) throws RemoteException;
  /**
   * Implementation that does nothing: reports unavailable and returns null from every query.
   */
  public static class Default implements IEdgeInference {
    @Override public boolean isAvailable() throws RemoteException {
      return false;
    }
    @Override public String classifyIntent(String prompt) throws RemoteException {
      return null;
    }
    @Override public String locateVisualElement(byte[] screenshot, String instruction) throws RemoteException {
      return null;
    }
    @Override public Bundle runInference(Bundle request) throws RemoteException {
      return null;
    }
    @Override
    public IBinder asBinder() {
      return null;
    }
  }
  public static abstract class Stub extends Binder implements IEdgeInference {
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }
    public static IEdgeInference asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      // In the same process this returns the Stub itself, so calls skip parceling entirely.
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && (iin instanceof IEdgeInference)) {
        return (IEdgeInference) iin;
      }
      // Across processes every call is marshalled through a Proxy.
      return new Proxy(obj);
    }
    @Override
    public IBinder asBinder() {
      return this;
    }
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Only codes in the user call range carry an interface token; system codes such as
      // INTERFACE_TRANSACTION skip the check so they still work.
      if (code >= 1 && code <= 0xFFFFFF) {
        data.enforceInterface(DESCRIPTOR);
      }
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(DESCRIPTOR);
          return true;
        }
      }
      switch (code) {
        case TRANSACTION_isAvailable: {
          final boolean _result = isAvailable();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          break;
        }
        case TRANSACTION_classifyIntent: {
          // Arguments are read in the same order the Proxy writes them; changing one side alone
          // corrupts the parcel.
          final String _arg0 = data.readString();
          final String _result = classifyIntent(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_locateVisualElement: {
          final byte[] _arg0 = data.createByteArray();
          final String _arg1 = data.readString();
          final String _result = locateVisualElement(_arg0, _arg1);
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_runInference: {
          final Bundle _arg0 = _Parcel.readTypedObject(data, Bundle.CREATOR);
          final Bundle _result = runInference(_arg0);
          reply.writeNoException();
          // Flag 0x1 marks the Bundle as a return value being written into the reply.
          _Parcel.writeTypedObject(reply, _result, 0x1);
          break;
        }
        default: {
          return super.onTransact(code, data, reply, flags);
        }
      }
      return true;
    }
    private static class Proxy implements IEdgeInference {
      private IBinder mRemote;
      Proxy(IBinder remote) {
        mRemote = remote;
      }
      @Override
      public IBinder asBinder() {
        return mRemote;
      }
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
      @Override public boolean isAvailable() throws RemoteException {
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        final boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_isAvailable, _data, _reply, 0x0);
          // Rethrows any exception the remote side wrote, before the result is read. This matches
          // writeNoException in onTransact.
          _reply.readException();
          _result = _reply.readInt() != 0;
        } finally {
          // Recycling in finally returns both parcels to the pool even when transact or
          // readException throws.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String classifyIntent(String prompt) throws RemoteException {
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        final String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(prompt);
          mRemote.transact(Stub.TRANSACTION_classifyIntent, _data, _reply, 0x0);
          _reply.readException();
          _result = _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public String locateVisualElement(byte[] screenshot, String instruction) throws RemoteException {
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        final String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeByteArray(screenshot);
          _data.writeString(instruction);
          mRemote.transact(Stub.TRANSACTION_locateVisualElement, _data, _reply, 0x0);
          _reply.readException();
          _result = _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public Bundle runInference(Bundle request) throws RemoteException {
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        final Bundle _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _Parcel.writeTypedObject(_data, request, 0);
          mRemote.transact(Stub.TRANSACTION_runInference, _data, _reply, 0x0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, Bundle.CREATOR);
        } finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Codes follow method order from FIRST_CALL_TRANSACTION (1 to 4). Reordering or inserting
     * methods changes them and breaks peers built against the old numbering.
     */
    static final int TRANSACTION_isAvailable = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_classifyIntent = (IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_locateVisualElement = (IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_runInference = (IBinder.FIRST_CALL_TRANSACTION + 3);
  }
  static class _Parcel {
    static private <T> T readTypedObject(
        Parcel parcel,
        Parcelable.Creator<T> c) {
      // A leading int flags null: 0 means no object follows, anything else means the creator reads
      // one. This must match writeTypedObject.
      if (parcel.readInt() != 0) {
          return c.createFromParcel(parcel);
      } else {
          return null;
      }
    }
    static private <T extends Parcelable> void writeTypedObject(
        Parcel parcel, T value, int parcelableFlags) {
      // Writes 1 then the object, or only 0 for null, so the reader can tell the two apart.
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
  }
}
