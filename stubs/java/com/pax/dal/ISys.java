// Stand-in for the device library's system module; only the members the project calls.
package com.pax.dal;

import com.pax.dal.entity.ETermInfoKey;

import java.util.Map;

public interface ISys {
    Map<ETermInfoKey, String> getTermInfo();
}
