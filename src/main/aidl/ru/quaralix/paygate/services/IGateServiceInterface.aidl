package ru.quaralix.paygate.services;

// The card-payment service's contract: each request is answered by the
// ru.quaralix.paygate.PAYGATE_RESULT broadcast (extras "result" and "extraParams").
interface IGateServiceInterface {
    String getEnabledFeatures();
    void processCashboxPayment(String paymentData, String extraParams, long amount, int merchantId);
    void processCashboxPaymentByPayType(String paymentData, String extraParams, int payType, long amount, int merchantId, String comment);
    void processCashboxFinalizeTransaction(String returnProcess, String extraParams, int merchantId);
    void processCashboxSettlementByMerchantId(String paymentData, String extraParams, int merchantId);
    void processCashboxRefundByMerchantId(String refundData, String extraParams, String pan, long amount, int merchantId);
    void processCashboxRefund(String refundData, String extraParams, long amount, int merchantId, String rrn);
    void processCashboxRefundByPayType(String refundData, String extraParams, int payType, long amount, int merchantId, String comment);
}
