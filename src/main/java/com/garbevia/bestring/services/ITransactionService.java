/*
 * Binder contract between clients and the transaction upload service. A client reads the number of
 * queued transactions, passes in the client code, client table and clerk ID, and registers
 * callbacks for queue counts. asInterface gives the service object directly in the same process
 * and a Proxy otherwise. Every Proxy call writes the token and at most one string argument, blocks
 * on transact, rethrows any reported exception and reads the int result where there is one, and
 * onTransact follows that same order. The setters return nothing, so a caller learns of a failure
 * only through RemoteException or a rethrown exception.
 */
package com.garbevia.bestring.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of TransactionHandlerService, which uploads the queued transactions.
 * Callbacks registered here are told the number of transactions still queued.
 */
public interface ITransactionService extends IInterface
{
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements ITransactionService
	{
		/**
		 * Every Proxy call writes this token and enforceInterface checks it; asInterface also uses
		 * it as the key for the local lookup.
		 */
		private static final String DESCRIPTOR = "com.garbevia.bestring.services.ITransactionService";
		/** Construct the stub at attach it to the interface. */
		public Stub()
		{
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an com.garbevia.bestring.services.ITransactionService interface, generating a
		 * proxy if needed.
		 */
		public static ITransactionService asInterface(IBinder obj)
		{
			if ((obj == null))
			{
				return null;
			}
			// Non-null only for a Stub in this process, which is then returned without a Proxy.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ITransactionService)))
			{
				return ((ITransactionService) iin);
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
			// Writes the no-exception marker before the int, matching the Proxy's readException
			// followed by readInt.
			case TRANSACTION_getNumberOfBatchedTransactions:
			{
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getNumberOfBatchedTransactions();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_setClientCode:
			{
				data.enforceInterface(DESCRIPTOR);
				// Each setter carries exactly one string; a null written by the Proxy arrives here
				// as null.
				String clientCode = data.readString();
				this.setClientCode(clientCode);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setClientTable:
			{
				data.enforceInterface(DESCRIPTOR);
				String clientTable = data.readString();
				this.setClientTable(clientTable);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setClerkID:
			{
				data.enforceInterface(DESCRIPTOR);
				String clerkID = data.readString();
				this.setClerkID(clerkID);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_registerCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				// Turns the binder back into a callback, and a null binder stays null.
				ITransactionServiceCallback cb = ITransactionServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.registerCallback(cb);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback:
			{
				data.enforceInterface(DESCRIPTOR);
				ITransactionServiceCallback cb = ITransactionServiceCallback.Stub.asInterface(data.readStrongBinder());
				this.unregisterCallback(cb);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Used across processes; flags are 0, so every call waits for the service's reply, and
		 * calling it on the UI thread blocks that thread until the service answers.
		 */
		private static class Proxy implements ITransactionService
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
			public int getNumberOfBatchedTransactions() throws RemoteException
			{
				// Parcels come from a pool and go back to it in finally, even when transact
				// throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getNumberOfBatchedTransactions, _data, _reply, 0);
					// readException must come before readInt: it rethrows an exception the service
					// reported, and otherwise it consumes the marker.
					_reply.readException();
					_result = _reply.readInt();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				// Reached only when nothing was thrown, so _result has always been set.
				return _result;
			}

			@Override
			public void setClientCode(String clientCode) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null clientCode is written as a null string and reaches the service as
					// null.
					_data.writeString(clientCode);
					mRemote.transact(Stub.TRANSACTION_setClientCode, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setClientTable(String clientTable) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(clientTable);
					mRemote.transact(Stub.TRANSACTION_setClientTable, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setClerkID(String clerkID) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(clerkID);
					mRemote.transact(Stub.TRANSACTION_setClerkID, _data, _reply, 0);
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registerCallback(ITransactionServiceCallback cb) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder.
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
			public void unregisterCallback(ITransactionServiceCallback cb) throws RemoteException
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
		 * Codes follow method order from FIRST_CALL_TRANSACTION; both the Proxy and onTransact
		 * read these, so inserting a method shifts the later codes on both sides.
		 */
		static final int TRANSACTION_getNumberOfBatchedTransactions = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_setClientCode = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setClientTable = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_setClerkID = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 5);
	}

	/**
	 * Counts the queued transaction files again and returns the count.
	 */
	public int getNumberOfBatchedTransactions() throws RemoteException;

	public void setClientCode(String clientCode) throws RemoteException;

	public void setClientTable(String clientTable) throws RemoteException;

	public void setClerkID(String clerkID) throws RemoteException;

	public void registerCallback(ITransactionServiceCallback cb) throws RemoteException;

	public void unregisterCallback(ITransactionServiceCallback cb) throws RemoteException;
}
