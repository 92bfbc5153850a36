package com.velratro.pankaku.dc.system;

enum InAppBillingPlugin$ResponseCode
{
  RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

  public static InAppBillingPlugin$ResponseCode valueOf(int paramInt)
  {
    InAppBillingPlugin$ResponseCode[] arrayOfResponseCode = values();
    // 範囲外のレスポンスコードはRESULT_ERROR
    if ((paramInt < 0) || (arrayOfResponseCode.length <= paramInt))
      return RESULT_ERROR;
    return arrayOfResponseCode[paramInt];
  }
}
