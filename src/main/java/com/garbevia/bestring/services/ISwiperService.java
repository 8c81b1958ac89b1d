/*
 * Binder contract through which clients register and unregister with the swiper service to receive
 * card swipe data. Stub.asInterface returns the service itself in the same process and a Proxy
 * otherwise. Each Proxy call sends the callback's binder under its transaction code and waits for
 * the reply. Stub.onTransact turns that binder back into an ISwiperServiceCallback before it calls
 * the implementation. The swiped data travels the other way, through ISwiperServiceCallback.
 */
package com.garbevia.bestring.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of SwiperHandlerService. Registered callbacks receive the data of each
 * card swiped.
 */
public interface ISwiperService extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ISwiperService
	{
		/**
		 * Every Proxy call writes this token and enforceInterface checks it; asInterface also uses
		 * it as the key for the local lookup.
		 */
		private static final String DESCRIPTOR = "com.garbevia.bestring.services.ISwiperService";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.garbevia.bestring.services.ISwiperService interface, generating a
		 * proxy if needed.
		 */
		public static ISwiperService asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// A binder from this process returns the Stub itself, so calls are made directly
			// without parceling.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISwiperService)))
			{
				return ((ISwiperService) iin);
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
			case TRANSACTION_registerCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				// Wraps the incoming binder with ISwiperServiceCallback's asInterface; a callback
				// from another process comes back as that interface's Proxy, whose swipedData
				// calls are one way.
				ISwiperServiceCallback cb = ISwiperServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.registerCallback(cb);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				// As in registerCallback, a null binder gives a null callback.
				ISwiperServiceCallback cb = ISwiperServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.unregisterCallback(cb);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISwiperService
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
			public void registerCallback(ISwiperServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback goes over as a null binder and reaches registerCallback as
					// null.
					_data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(ISwiperServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(((cb != null)) ? (cb.asBinder()) : (null));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes follow method order from FIRST_CALL_TRANSACTION, and both the Proxy and onTransact
		 * read these constants.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	public void registerCallback(ISwiperServiceCallback cb) throws RemoteException;

	public void unregisterCallback(ISwiperServiceCallback cb) throws RemoteException;
}
