package games.my.mrgs.internal.notification;

import games.my.mrgs.MRGSMap;

/** A module that wants to know about a tapped notification. */
public interface NotificationListener {
    void onNotificationClicked(MRGSMap notification);
}
