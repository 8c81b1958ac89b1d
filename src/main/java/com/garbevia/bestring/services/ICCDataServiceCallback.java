/*
 * Defines a Binder interface with one call, ping(int), which is sent one-way to another process or
 * thread. On the receiving side, Stub.onTransact unpacks each incoming parcel and runs the
 * subclass's ping. On the calling side, Proxy packs the value and sends it. Stub.asInterface picks
 * between the two: it returns the local object when the binder lives in the same process, and
 * wraps the binder in a Proxy otherwise.
 */
package com.garbevia.bestring.services;

import android.os.IBinder;
import android.os.Parcel;

public interface ICCDataServiceCallback extends  android.os.IInterface
{

	public void ping(int pve) throws android.os.RemoteException;

	public static abstract class Stub extends android.os.Binder implements com.garbevia.bestring.services.ICCDataServiceCallback
	{

		private static final String DESCRIPTOR = "com.garbevia.bestring.services.ICCDataServiceCallback";

		/**Construct the stub at attach it to the interface.*/
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}


		public static com.garbevia.bestring.services.ICCDataServiceCallback asInterface(android.os.IBinder obj)
		{
			if ((obj==null))
			{
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local object with this descriptor is called directly, with no parcel marshalling.
			if (((iin!=null)&&(iin instanceof com.garbevia.bestring.services.ICCDataServiceCallback)))
			{
				return ((com.garbevia.bestring.services.ICCDataServiceCallback)iin);
			}
			return new com.garbevia.bestring.services.ICCDataServiceCallback.Stub.Proxy(obj);
		}	


		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_ping:
			{
				// Checks the token that Proxy.ping writes first; a parcel from a different
				// interface is rejected before its int is read.
				data.enforceInterface(DESCRIPTOR);
				int _arg0;
				_arg0 = data.readInt();
				this.ping(_arg0);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements com.garbevia.bestring.services.ICCDataServiceCallback
		{

			private IBinder mRemote;
			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public void ping(int pve) throws android.os.RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(pve);
					// FLAG_ONEWAY returns without waiting for the receiver, so no reply parcel is
					// passed and ping returns nothing.
					mRemote.transact(Stub.TRANSACTION_ping, _data, null, FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
		}

		/**
		 * Proxy.ping and onTransact must use the same code for the call to reach ping.
		 */
		static final int TRANSACTION_ping = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

}
