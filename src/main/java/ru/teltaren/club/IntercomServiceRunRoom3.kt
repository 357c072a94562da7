package ru.teltaren.club

import kotlinx.coroutines.withTimeout

/**
 * Отправляет `leave` с таймаутом 10 с; любая ошибка подавляется.
 */
internal suspend fun IntercomService.runRoomLeave(): Any? {
    return try {
        withTimeout(10_000) { api("leave") }
    } catch (e: Exception) {
        // Timeout cancellation is an Exception too, so it also returns Unit.
        Unit
    }
}
