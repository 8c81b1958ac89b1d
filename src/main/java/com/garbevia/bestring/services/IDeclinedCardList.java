/*
 * Binder plumbing for the service's two calls: a client turns the IBinder from onBind into the
 * interface with Stub.asInterface, getting the Stub itself in the same process or a Proxy
 * otherwise. The Proxy writes the descriptor token and the arguments into a Parcel and transacts
 * with a numbered code; Stub.onTransact checks the token, reads the same arguments in the same
 * order, calls the implementation and writes back an exception marker and, for isEPDDeclined, the
 * result as an int.
 */
package com.garbevia.bestring.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of DeclinedCardListService, which holds the list of declined cards.
 */
public interface IDeclinedCardList extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IDeclinedCardList
	{
		/**
		 * Token written by the Proxy and checked by enforceInterface; both sides must use the same
		 * string.
		 */
		private static final String DESCRIPTOR = "com.garbevia.bestring.services.IDeclinedCardList";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			// Registering under the descriptor lets queryLocalInterface return this stub directly
			// to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.garbevia.bestring.services.IDeclinedCardList interface, generating a
		 * proxy if needed.
		 */
		public static IDeclinedCardList asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// Same-process callers get the Stub and call its methods directly; other processes get
			// a Proxy that marshals each call.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDeclinedCardList)))
			{
				return ((IDeclinedCardList) iin);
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
				// INTERFACE_TRANSACTION asks for the descriptor, which the framework uses to
				// identify the interface.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_setClientProductsFilename:
			{
				// enforceInterface rejects a Parcel with a different token, so a call meant for
				// another interface is not read as this one.
				data.enforceInterface(DESCRIPTOR);
				String filename = data.readString();
				this.setClientProductsFilename(filename);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isEPDDeclined:
			{
				data.enforceInterface(DESCRIPTOR);
				String epdXML = data.readString();
				boolean _result = this.isEPDDeclined(epdXML);
				reply.writeNoException();
				// A boolean travels as an int, 1 for true and 0 for false; the Proxy treats any
				// nonzero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IDeclinedCardList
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
			public void setClientProductsFilename(String filename) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					// Token first, then the filename; the order must match what onTransact reads.
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(filename);
					mRemote.transact(Stub.TRANSACTION_setClientProductsFilename, _data, _reply, 0);
					// Rethrows on this side an exception the Stub wrote into the reply; after
					// writeNoException it returns normally.
					_reply.readException();
				}
				finally
				{
					// Both parcels come from a pool and are recycled even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isEPDDeclined(String epdXML) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(epdXML);
					mRemote.transact(Stub.TRANSACTION_isEPDDeclined, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Proxy and Stub share these codes, so both sides must number the calls alike; codes below
		 * FIRST_CALL_TRANSACTION are reserved for the system.
		 */
		static final int TRANSACTION_setClientProductsFilename = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isEPDDeclined = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	/**
	 * Names the client products file (for example "main_bar.xml") whose declined card list is used.
	 */
	public void setClientProductsFilename(String filename) throws RemoteException;

	/**
	 * Tells whether the card of the payment data, given as its XML, is on the declined list.
	 */
	public boolean isEPDDeclined(String epdXML) throws RemoteException;
}
