package app.request

import initiator.BaseInitiator

/**
 *desc   : 网络请求分发器
 */
interface Initiator : BaseInitiator
