// Stand-in for the app runtime's interface: the debug server the runtime starts and stops.
package io.dcloud.uniapp.interfaces;

public interface IServer {
    void start();

    void stop();
}
