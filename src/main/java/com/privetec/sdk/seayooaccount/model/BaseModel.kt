package com.privetec.sdk.seayooaccount.model

/**
 * Common base of the account models, which reach the account API through HttpProxy.
 */
abstract class BaseModel
