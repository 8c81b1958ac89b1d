/*
 * Defines the binder contract between clients and the wristband tag service. A caller turns an
 * IBinder into this interface with Stub.asInterface, which hands back the service object itself
 * when it lives in the same process and otherwise wraps the binder in a Proxy. Each Proxy method
 * writes the interface token and its arguments into a Parcel, sends them under that method's
 * transaction code, and reads back any reported exception and then the result. Stub.onTransact
 * reads the same values in the same order and calls the service's implementation. Argument order,
 * reply layout and transaction codes must match on both sides, so a new method needs its code, a
 * Proxy method and an onTransact case together.
 */
package com.garbevia.bestring.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of RFIDTagListService, which keeps the local list of RFID wristbands up to
 * date and looks tags up in it.
 */
public interface IRFIDTagService extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IRFIDTagService
	{
		/**
		 * Every Proxy call writes this as its interface token, and enforceInterface in onTransact
		 * checks it, so a parcel built for another interface is rejected; asInterface also uses it
		 * as the key for the local lookup.
		 */
		private static final String DESCRIPTOR = "com.garbevia.bestring.services.IRFIDTagService";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it within the same process and no Proxy is needed.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.garbevia.bestring.services.IRFIDTagService interface, generating a
		 * proxy if needed.
		 */
		public static IRFIDTagService asInterface(IBinder obj)
		{
			// A null binder gives a null interface rather than a Proxy around nothing.
			if ((obj == null))
			{
				return null;
			}
			// Non-null only when the binder is a Stub in this process; a binder from another
			// process yields null here and is wrapped in a Proxy below.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRFIDTagService)))
			{
				return ((IRFIDTagService) iin);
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
			// Each case reads the arguments in the exact order the Proxy wrote them, then writes
			// the no-exception marker before any result, because the Proxy calls readException
			// before it reads the value.
			switch (code)
			{
			// Answers the framework's descriptor query; no token is checked here because that
			// caller writes none.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getRFIDWristbandInfo:
			{
				// Throws SecurityException when the caller's token is not DESCRIPTOR, before any
				// argument is read.
				data.enforceInterface(DESCRIPTOR);
				String tagID = data.readString();
				String tableName = data.readString();
				// tagID is read before tableName because the Proxy writes them in that order;
				// swapping the order on one side only would pass the table name as the tag.
				String _result = this.getRFIDWristbandInfo(tagID, tableName);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_initialTagListUpdate:
			{
				data.enforceInterface(DESCRIPTOR);
				this.initialTagListUpdate();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_schedulerStart:
			{
				data.enforceInterface(DESCRIPTOR);
				this.schedulerStart();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				// The callback arrives as a binder and is turned back into an interface, and a
				// null binder becomes a null callback that registerCallback receives as is.
				IRFIDTagServiceCallback cb = IRFIDTagServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.registerCallback(cb);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				IRFIDTagServiceCallback cb = IRFIDTagServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.unregisterCallback(cb);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRFIDTagService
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
			public String getRFIDWristbandInfo(String tagID, String tableName) throws RemoteException
			{
				// Both parcels come from a shared pool and go back to it in finally, even when
				// transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(tagID);
					_data.writeString(tableName);
					mRemote.transact(Stub.TRANSACTION_getRFIDWristbandInfo, _data, _reply, 0);
					// Rethrows on this side any exception the service reported in the reply,
					// before the result is read.
					_reply.readException();
					_result = _reply.readString();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void initialTagListUpdate() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_initialTagListUpdate, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void schedulerStart() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_schedulerStart, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registerCallback(IRFIDTagServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder, and onTransact turns it back into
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
			public void unregisterCallback(IRFIDTagServiceCallback cb) throws RemoteException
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
		 * Each method has its own code from FIRST_CALL_TRANSACTION onward; the Proxy sends it and
		 * onTransact switches on it, so both sides must be built from these same values.
		 */
		static final int TRANSACTION_getRFIDWristbandInfo = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_initialTagListUpdate = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_schedulerStart = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);
	}

	/**
	 * Returns the stored wristband record of the tag as XML, or null when the tag is unknown.
	 */
	public String getRFIDWristbandInfo(String tagID, String tableName) throws RemoteException;

	/**
	 * Fetches the wristband list updates at once.
	 */
	public void initialTagListUpdate() throws RemoteException;

	/**
	 * Starts the periodic wristband list update.
	 */
	public void schedulerStart() throws RemoteException;

	public void registerCallback(IRFIDTagServiceCallback cb) throws RemoteException;

	public void unregisterCallback(IRFIDTagServiceCallback cb) throws RemoteException;
}
