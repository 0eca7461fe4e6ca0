/*
 * Binder interface with a single call, sendMessage(byte[]), which returns a boolean. Stub is the
 * receiving side: onTransact unpacks the byte array, calls sendMessage and writes the result as 1
 * or 0. Proxy is the calling side and packs the same fields in the same order. asInterface chooses
 * between the two, so both sides must agree on DESCRIPTOR and the transaction code.
 */
package com.lorleto.smartlock.service;

public interface ICmdServiceInterface extends android.os.IInterface {
	public static abstract class Stub extends android.os.Binder implements com.lorleto.smartlock.service.ICmdServiceInterface {
		private static final java.lang.String DESCRIPTOR = "com.lorleto.smartlock.service.ICmdServiceInterface";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static com.lorleto.smartlock.service.ICmdServiceInterface asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// An object in the same process answers queryLocalInterface and is called directly;
			// otherwise calls go through a Proxy that wraps the IBinder.
			android.os.IInterface iin = (android.os.IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.lorleto.smartlock.service.ICmdServiceInterface))) {
				return ((com.lorleto.smartlock.service.ICmdServiceInterface) iin);
			}
			return new com.lorleto.smartlock.service.ICmdServiceInterface.Stub.Proxy(obj);
		}

		@Override public android.os.IBinder asBinder() {
			return this;
		}

		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_sendMessage: {
					// Fails the call if the caller's interface token does not match DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);
					byte[] msg;
					msg = data.createByteArray();
					boolean result = this.sendMessage(msg);
					reply.writeNoException();
					// The boolean travels as an int, which Proxy turns back with a non-zero test.
					reply.writeInt(((result) ? (1) : (0)));
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.lorleto.smartlock.service.ICmdServiceInterface {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override public boolean sendMessage(byte[] msg) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeByteArray(msg);
					mRemote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
					// Rethrows any exception the remote side wrote into the reply, before the
					// result is read.
					_reply.readException();
					_result = 0 != _reply.readInt();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * FIRST_CALL_TRANSACTION plus 0, which is 1.
		 */
		static final int TRANSACTION_sendMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public boolean sendMessage(byte[] msg) throws android.os.RemoteException;
}
