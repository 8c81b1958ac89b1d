package com.garbevia.bestring.utils;

import android.content.Context;

import com.android.volley.VolleyError;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.enums.OrderErrorType;
import com.garbevia.bestring.models.BatchedOrder;
import com.garbevia.bestring.models.HistoricalOrder;

import java.util.List;

/**
 * Zentraler Handler fuer Server-Rejections (Validierungsfehlschlag).
 * <p>
 * Markiert die Original-Order-Row als {@code ORDER_ERROR(reason)} und
 * spiegelt denselben State in die {@link HistoricalOrder}-Row, falls vorhanden.
 */
public class OrderErrorHandler {

    public interface OrderDao<T extends BatchedOrder> {
        void markAsOrderError(T order, OrderErrorType type, String errorMessage);
    }

    /**
     * Behandelt eine Rejection vom Server. Nutzt {@link ErrorParser} fuer die
     * Reason-Extraktion und markiert die Order-Row als {@code ORDER_ERROR}.
     *
     * @param context Context fuer den HistoricalOrderDao
     * @param order   Die betroffene Order-Row.
     * @param originalDao DAO der Original-Tabelle.
     * @param error Der {@link VolleyError} aus dem ErrorListener.
     */
    public static <T extends BatchedOrder> void handleServerRejection(
            Context context,
            T order,
            OrderDao<T> originalDao,
            VolleyError error) {
        // The original row is marked before the history lookup. If the history step fails, the row
        // is already ORDER_ERROR.
        String reason = ErrorParser.getErrorMessage(error);

        // 1) Original-Row -> ORDER_ERROR.
        originalDao.markAsOrderError(order, OrderErrorType.VALIDATION_FAILED, reason);

        // 2) History-Spiegel: erste History-Row mit derselben orderId bekommt denselben State.
        HistoricalOrderDao historicalDao = new HistoricalOrderDao(context);
        // Only orderId is set on the probe. Only the first returned row is marked, so further rows
        // with the same orderId stay unchanged. An empty result leaves history untouched.
        HistoricalOrder probe = new HistoricalOrder();
        probe.setOrderId(order.getOrderId());
        List<HistoricalOrder> historicalRows = historicalDao.findByExample(probe);
        if (!historicalRows.isEmpty()) {
            historicalDao.markAsOrderError(historicalRows.get(0), OrderErrorType.VALIDATION_FAILED, reason);
        }
    }
}
