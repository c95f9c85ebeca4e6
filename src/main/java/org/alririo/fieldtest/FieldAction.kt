/*
 * Enumerates the user actions available, one of which ErrorState carries as its primary action.
 */
package org.alririo.fieldtest

enum class FieldAction {
    NEW_TEST,
    JOIN,
    REFRESH,
    RETRY_LIST,
    CANCEL_ACQUIRE,
    RETRY_ACTION,
    OPEN_LOCATION_SETTINGS,
    REQUEST_LOCATION_PERMISSION,
    OPEN_APP_SETTINGS,
    CANCEL_WAITING,
    START,
    TERMINATE,
    OPEN_STAGES,
    RETURN_HOME,
    EXPORT,
    SINGLE_POINT,
    MORE_SESSIONS,
}
