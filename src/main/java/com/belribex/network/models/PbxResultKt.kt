@file:JvmName("PbxResultKt")

package com.belribex.network.models

// The PBX reports success as either "success" or "ok", in any letter case.
internal fun PbxResult<String>.isSuccess() =
    result.run { contentEquals("success", true) || contentEquals("ok", true) }
