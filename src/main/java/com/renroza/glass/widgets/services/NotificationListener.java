package com.renroza.glass.widgets.services;

import android.service.notification.NotificationListenerService;

/**
 * The app's notification listener. The music widgets name it when they ask for the active media
 * sessions, which the system allows only while the user has enabled this listener.
 */
public class NotificationListener extends NotificationListenerService {
}
