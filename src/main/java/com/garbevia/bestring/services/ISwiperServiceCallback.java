/*
 * Carries card swipe data from the swiper service to a client. For a client in another process the
 * service holds a Proxy, and Proxy.swipedData writes the token and the track string and sends them
 * with FLAG_ONEWAY and no reply parcel. The call therefore returns at once, and no exception comes
 * back from the client. On the client side, Stub.onTransact checks the token, reads the string and
 * calls swipedData without writing any reply.
 */
package com.garbevia.bestring.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of SwiperHandlerService. swipedData is sent one way, so the service never waits
 * for the client.
 */
public interface ISwiperServiceCallback extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ISwiperServiceCallback
	{
		private static final String DESCRIPTOR = "com.garbevia.bestring.services.ISwiperServiceCallback";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.garbevia.bestring.services.ISwiperServiceCallback interface, generating a
		 * proxy if needed.
		 */
		public static ISwiperServiceCallback asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISwiperServiceCallback)))
			{
				return ((ISwiperServiceCallback) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		      throws RemoteException
		{
			switch (code)
			{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_swipedData:
			{
				data.enforceInterface(DESCRIPTOR);
				String trackData = data.readString();
				// No writeNoException follows because a one-way caller passes no reply parcel, so
				// an exception thrown by swipedData here never reaches the service.
				this.swipedData(trackData);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISwiperServiceCallback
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
			public void swipedData(String trackData) throws RemoteException
			{
				// Only a data parcel is obtained, because a one-way call has no reply to read.
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(trackData);
					// FLAG_ONEWAY makes transact return without waiting for the client, so a slow
					// client cannot hold up the calling thread.
					mRemote.transact(Stub.TRANSACTION_swipedData, _data, null,
					      android.os.IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}
		}

		static final int TRANSACTION_swipedData = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	/**
	 * The tracks read from a swiped card, joined in track order.
	 */
	public void swipedData(String trackData) throws RemoteException;
}
