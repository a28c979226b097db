/*
 * Reacts to JmDNS discovery events by logging them. For each newly added instance it also asks for
 * that instance's details, so a resolved event for it can follow.
 */
package app.server;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import app.core.AppUtils;

/**
 * mDNS listener for the web server's service type: asks for the details of every instance that
 * appears and logs instances found, resolved and gone.
 */
public class MdnsServiceListener implements ServiceListener {

    @Override
    public void serviceAdded(ServiceEvent event) {
        AppUtils.logMessage(false, "JMDNS: service added: " + event.getName());
        // This call only starts resolution; the details come back later through serviceResolved,
        // which logs them.
        event.getDNS().requestServiceInfo(event.getType(), event.getName(), 1);
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        AppUtils.logMessage(false, "JMDNS: service removed: " + event.getName());
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        AppUtils.logMessage(false, "JMDNS: service resolved: " + event.getInfo());
    }
}
