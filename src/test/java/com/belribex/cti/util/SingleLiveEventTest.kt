package com.belribex.cti.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One-off UI events: each value reaches one observer once, and a late observer gets no replay. */
@RunWith(RobolectricTestRunner::class)
class SingleLiveEventTest {

    @After
    fun stopKoin() = org.koin.core.context.GlobalContext.stopKoin()

    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    @Test
    fun deliversEachEventOnce() {
        val owner = Owner()
        val got = mutableListOf<String?>()
        val event = SingleLiveEvent<String?>()
        event.observe(owner) { got += "1:$it" }
        event.value = "a"
        event.observe(owner) { got += "2:$it" }     // re-subscribing does not replay "a"
        event.value = "b"                          // only one observer takes it
        event.call()
        assertEquals(listOf("1:a", "1:b", "1:null"), got)
    }
}
