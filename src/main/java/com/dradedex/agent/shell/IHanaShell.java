package com.dradedex.agent.shell;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.Surface;

/**
 * The shell helper's binder interface: what the helper, running as the {@code shell} uid, does
 * for the app. Virtual displays, input, activity starts, app audio and devtools sockets.
 */
public interface IHanaShell extends IInterface {
  String DESCRIPTOR = "com.dradedex.agent.shell.IHanaShell";

  /** Creates a virtual display rendering into {@code surface}; its id, or a negative value on failure. */
  int createDisplay(Surface surface, int width, int height, int dpi) throws RemoteException;
  void releaseDisplay(int displayId) throws RemoteException;
  /** Moves the display's apps out, keeping {@code keep} and closing {@code close}; a Bundle with kept, closed, note. */
  Bundle finishDisplay(int displayId, String[] keep, String[] close) throws RemoteException;
  boolean tap(int displayId, int x, int y) throws RemoteException;
  boolean swipe(int displayId, int[] xs, int[] ys, long durationMs) throws RemoteException;
  boolean injectKey(int displayId, int keyCode) throws RemoteException;
  /** Starts a view intent on the display: 0 started, 1 in use by the user, 5 unresolved, 6 invalid, 7 in use by another task, else failed. */
  int startView(int displayId, String action, String uri, String packageName) throws RemoteException;
  int topTaskId(int displayId) throws RemoteException;
  String getAudioMode(String packageName) throws RemoteException;
  String getAudioModeInUser(String packageName, int user) throws RemoteException;
  boolean setAudioMode(String packageName, String mode) throws RemoteException;
  boolean setAudioModeInUser(String packageName, int user, String mode) throws RemoteException;
  boolean setAudioMuted(String packageName, boolean muted) throws RemoteException;
  boolean setAudioMutedInUser(String packageName, int user, boolean muted) throws RemoteException;
  /** Connects to the abstract unix socket {@code name}; null when nothing listens. */
  ParcelFileDescriptor openDevtoolsSocket(String name) throws RemoteException;
  /** Other users holding copies of apps: {@code summary}, {@code users} (int[]) and {@code u<id>} (String[] packages). */
  Bundle appCopyUsers() throws RemoteException;
  /** Runs {@code command} with the shell, HANA_DISPLAY_ID set to {@code displayId}; a Bundle with code (int) and out. */
  Bundle runCommand(int displayId, String command) throws RemoteException;
  /** Starts {@code intent} on the display; the codes of {@link #startView}. */
  int startIntent(int displayId, android.content.Intent intent) throws RemoteException;

  public static abstract class Stub extends Binder implements IHanaShell {
    static final int TRANSACTION_createDisplay = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_releaseDisplay = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_finishDisplay = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_tap = IBinder.FIRST_CALL_TRANSACTION + 3;
    static final int TRANSACTION_swipe = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int TRANSACTION_injectKey = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int TRANSACTION_startView = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int TRANSACTION_topTaskId = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int TRANSACTION_getAudioMode = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int TRANSACTION_getAudioModeInUser = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int TRANSACTION_setAudioMode = IBinder.FIRST_CALL_TRANSACTION + 10;
    static final int TRANSACTION_setAudioModeInUser = IBinder.FIRST_CALL_TRANSACTION + 11;
    static final int TRANSACTION_setAudioMuted = IBinder.FIRST_CALL_TRANSACTION + 12;
    static final int TRANSACTION_setAudioMutedInUser = IBinder.FIRST_CALL_TRANSACTION + 13;
    static final int TRANSACTION_openDevtoolsSocket = IBinder.FIRST_CALL_TRANSACTION + 14;
    static final int TRANSACTION_appCopyUsers = IBinder.FIRST_CALL_TRANSACTION + 15;
    static final int TRANSACTION_runCommand = IBinder.FIRST_CALL_TRANSACTION + 16;
    static final int TRANSACTION_startIntent = IBinder.FIRST_CALL_TRANSACTION + 17;

    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    public static IHanaShell asInterface(IBinder obj) {
      if (obj == null) return null;
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (iin instanceof IHanaShell) return (IHanaShell) iin;
      return new Proxy(obj);
    }

    @Override public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(DESCRIPTOR);
        return true;
      }
      if (code < FIRST_CALL_TRANSACTION || code > TRANSACTION_startIntent) {
        return super.onTransact(code, data, reply, flags);
      }
      data.enforceInterface(DESCRIPTOR);
      switch (code) {
        case TRANSACTION_createDisplay: {
          Surface surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
          int r = createDisplay(surface, data.readInt(), data.readInt(), data.readInt());
          reply.writeNoException();
          reply.writeInt(r);
          return true;
        }
        case TRANSACTION_releaseDisplay:
          releaseDisplay(data.readInt());
          reply.writeNoException();
          return true;
        case TRANSACTION_finishDisplay: {
          Bundle r = finishDisplay(data.readInt(), data.createStringArray(), data.createStringArray());
          reply.writeNoException();
          writeOptional(reply, r);
          return true;
        }
        case TRANSACTION_tap: {
          boolean r = tap(data.readInt(), data.readInt(), data.readInt());
          reply.writeNoException();
          reply.writeInt(r ? 1 : 0);
          return true;
        }
        case TRANSACTION_swipe: {
          boolean r = swipe(data.readInt(), data.createIntArray(), data.createIntArray(), data.readLong());
          reply.writeNoException();
          reply.writeInt(r ? 1 : 0);
          return true;
        }
        case TRANSACTION_injectKey: {
          boolean r = injectKey(data.readInt(), data.readInt());
          reply.writeNoException();
          reply.writeInt(r ? 1 : 0);
          return true;
        }
        case TRANSACTION_startView: {
          int r = startView(data.readInt(), data.readString(), data.readString(), data.readString());
          reply.writeNoException();
          reply.writeInt(r);
          return true;
        }
        case TRANSACTION_topTaskId: {
          int r = topTaskId(data.readInt());
          reply.writeNoException();
          reply.writeInt(r);
          return true;
        }
        case TRANSACTION_getAudioMode: {
          String r = getAudioMode(data.readString());
          reply.writeNoException();
          reply.writeString(r);
          return true;
        }
        case TRANSACTION_getAudioModeInUser: {
          String r = getAudioModeInUser(data.readString(), data.readInt());
          reply.writeNoException();
          reply.writeString(r);
          return true;
        }
        case TRANSACTION_setAudioMode: {
          boolean r = setAudioMode(data.readString(), data.readString());
          reply.writeNoException();
          reply.writeInt(r ? 1 : 0);
          return true;
        }
        case TRANSACTION_setAudioModeInUser: {
          boolean r = setAudioModeInUser(data.readString(), data.readInt(), data.readString());
          reply.writeNoException();
          reply.writeInt(r ? 1 : 0);
          return true;
        }
        case TRANSACTION_setAudioMuted: {
          boolean r = setAudioMuted(data.readString(), data.readInt() != 0);
          reply.writeNoException();
          reply.writeInt(r ? 1 : 0);
          return true;
        }
        case TRANSACTION_setAudioMutedInUser: {
          boolean r = setAudioMutedInUser(data.readString(), data.readInt(), data.readInt() != 0);
          reply.writeNoException();
          reply.writeInt(r ? 1 : 0);
          return true;
        }
        case TRANSACTION_openDevtoolsSocket: {
          ParcelFileDescriptor r = openDevtoolsSocket(data.readString());
          reply.writeNoException();
          writeOptional(reply, r);
          return true;
        }
        case TRANSACTION_appCopyUsers: {
          Bundle r = appCopyUsers();
          reply.writeNoException();
          writeOptional(reply, r);
          return true;
        }
        case TRANSACTION_runCommand: {
          Bundle r = runCommand(data.readInt(), data.readString());
          reply.writeNoException();
          writeOptional(reply, r);
          return true;
        }
        case TRANSACTION_startIntent: {
          int id = data.readInt();
          int r = startIntent(id, data.readInt() != 0 ? android.content.Intent.CREATOR.createFromParcel(data) : null);
          reply.writeNoException();
          reply.writeInt(r);
          return true;
        }
        default:
          return super.onTransact(code, data, reply, flags);
      }
    }

    static void writeOptional(Parcel p, android.os.Parcelable v) {
      if (v == null) {
        p.writeInt(0);
      } else {
        p.writeInt(1);
        v.writeToParcel(p, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      }
    }

    private static class Proxy implements IHanaShell {
      private final IBinder remote;

      Proxy(IBinder remote) {
        this.remote = remote;
      }

      @Override public IBinder asBinder() {
        return remote;
      }

      private interface Writer { void write(Parcel p); }

      /** Sends one call and returns the reply positioned after the exception header; the caller recycles it. */
      private Parcel call(int code, Writer args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          args.write(data);
          remote.transact(code, data, reply, 0);
          reply.readException();
          return reply;
        } catch (RemoteException | RuntimeException e) {
          reply.recycle();
          throw e;
        } finally {
          data.recycle();
        }
      }

      private int intCall(int code, Writer args) throws RemoteException {
        Parcel reply = call(code, args);
        try {
          return reply.readInt();
        } finally {
          reply.recycle();
        }
      }

      private String stringCall(int code, Writer args) throws RemoteException {
        Parcel reply = call(code, args);
        try {
          return reply.readString();
        } finally {
          reply.recycle();
        }
      }

      @Override public int createDisplay(Surface surface, int width, int height, int dpi) throws RemoteException {
        return intCall(TRANSACTION_createDisplay, p -> {
          writeOptional(p, surface);
          p.writeInt(width);
          p.writeInt(height);
          p.writeInt(dpi);
        });
      }

      @Override public void releaseDisplay(int displayId) throws RemoteException {
        call(TRANSACTION_releaseDisplay, p -> p.writeInt(displayId)).recycle();
      }

      @Override public Bundle finishDisplay(int displayId, String[] keep, String[] close) throws RemoteException {
        Parcel reply = call(TRANSACTION_finishDisplay, p -> {
          p.writeInt(displayId);
          p.writeStringArray(keep);
          p.writeStringArray(close);
        });
        try {
          return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
        }
      }

      @Override public boolean tap(int displayId, int x, int y) throws RemoteException {
        return intCall(TRANSACTION_tap, p -> {
          p.writeInt(displayId);
          p.writeInt(x);
          p.writeInt(y);
        }) != 0;
      }

      @Override public boolean swipe(int displayId, int[] xs, int[] ys, long durationMs) throws RemoteException {
        return intCall(TRANSACTION_swipe, p -> {
          p.writeInt(displayId);
          p.writeIntArray(xs);
          p.writeIntArray(ys);
          p.writeLong(durationMs);
        }) != 0;
      }

      @Override public boolean injectKey(int displayId, int keyCode) throws RemoteException {
        return intCall(TRANSACTION_injectKey, p -> {
          p.writeInt(displayId);
          p.writeInt(keyCode);
        }) != 0;
      }

      @Override public int startView(int displayId, String action, String uri, String packageName) throws RemoteException {
        return intCall(TRANSACTION_startView, p -> {
          p.writeInt(displayId);
          p.writeString(action);
          p.writeString(uri);
          p.writeString(packageName);
        });
      }

      @Override public int topTaskId(int displayId) throws RemoteException {
        return intCall(TRANSACTION_topTaskId, p -> p.writeInt(displayId));
      }

      @Override public String getAudioMode(String packageName) throws RemoteException {
        return stringCall(TRANSACTION_getAudioMode, p -> p.writeString(packageName));
      }

      @Override public String getAudioModeInUser(String packageName, int user) throws RemoteException {
        return stringCall(TRANSACTION_getAudioModeInUser, p -> {
          p.writeString(packageName);
          p.writeInt(user);
        });
      }

      @Override public boolean setAudioMode(String packageName, String mode) throws RemoteException {
        return intCall(TRANSACTION_setAudioMode, p -> {
          p.writeString(packageName);
          p.writeString(mode);
        }) != 0;
      }

      @Override public boolean setAudioModeInUser(String packageName, int user, String mode) throws RemoteException {
        return intCall(TRANSACTION_setAudioModeInUser, p -> {
          p.writeString(packageName);
          p.writeInt(user);
          p.writeString(mode);
        }) != 0;
      }

      @Override public boolean setAudioMuted(String packageName, boolean muted) throws RemoteException {
        return intCall(TRANSACTION_setAudioMuted, p -> {
          p.writeString(packageName);
          p.writeInt(muted ? 1 : 0);
        }) != 0;
      }

      @Override public boolean setAudioMutedInUser(String packageName, int user, boolean muted) throws RemoteException {
        return intCall(TRANSACTION_setAudioMutedInUser, p -> {
          p.writeString(packageName);
          p.writeInt(user);
          p.writeInt(muted ? 1 : 0);
        }) != 0;
      }

      @Override public ParcelFileDescriptor openDevtoolsSocket(String name) throws RemoteException {
        Parcel reply = call(TRANSACTION_openDevtoolsSocket, p -> p.writeString(name));
        try {
          return reply.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
        }
      }

      @Override public Bundle appCopyUsers() throws RemoteException {
        Parcel reply = call(TRANSACTION_appCopyUsers, p -> {});
        try {
          return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
        }
      }

      @Override public Bundle runCommand(int displayId, String command) throws RemoteException {
        Parcel reply = call(TRANSACTION_runCommand, p -> {
          p.writeInt(displayId);
          p.writeString(command);
        });
        try {
          return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
          reply.recycle();
        }
      }

      @Override public int startIntent(int displayId, android.content.Intent intent) throws RemoteException {
        return intCall(TRANSACTION_startIntent, p -> {
          p.writeInt(displayId);
          writeOptional(p, intent);
        });
      }
    }
  }
}
