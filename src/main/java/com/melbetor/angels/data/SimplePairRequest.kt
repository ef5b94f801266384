package com.melbetor.angels.data

/** The pair/authorize body is the same {"code"} body as pair/validate. */
typealias SimplePairRequest = PairValidateRequest
