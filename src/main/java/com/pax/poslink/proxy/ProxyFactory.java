package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;

/**
 * Builds the Proxy that relays a terminal's host session over the comm link of commSetting.
 * Only the cable links of ProxyUtil.SUPPORT_COMM_TYPE can carry one, and those need the device
 * connections ProxyFactoryAndroid is given, so this factory has no proxy for any type.
 */
public class ProxyFactory {

    /**
     * @return the Proxy for the comm type, or null when the type is not proxied
     */
    public Proxy create(CommSetting commSetting) {
        return null;
    }
}
