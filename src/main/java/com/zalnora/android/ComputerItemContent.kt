package com.zalnora.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import uniffi.hv_mobile.AccountInfo
import uniffi.hv_mobile.Computer
import uniffi.hv_mobile.ConnectTarget

// Row content for one computer in the lazy list, looked up by index.
fun computerItemContent(
    items: List<Computer>,
    model: AppModel,
    account: AccountInfo,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val computer = items[index]
    ComputerRow(
        computer,
        onConnect = { id, pip, kind ->
            model.connect(
                computer.name,
                ConnectTarget.Account(account, id, null),
                pip,
                kind,
            )
        },
        onPower = { on -> model.power(computer, on) },
    )
}
