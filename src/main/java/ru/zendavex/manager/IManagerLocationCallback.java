package ru.zendavex.manager;

import java.util.ArrayList;

import ru.zendavex.data.LPResponse;
import ru.zendavex.data.location.Location;

/**
 * Receives the locations LocationManager found for a name.
 */
public interface IManagerLocationCallback {

    void onFinish(ArrayList<Location> locations);

    void onException(LPResponse response);
}
