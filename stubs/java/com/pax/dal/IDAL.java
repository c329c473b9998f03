// Stand-in for the device library's access point to the terminal hardware (printer, scanner,
// cash drawer, system info); only the members the project calls.
package com.pax.dal;

import com.pax.dal.entity.EScannerType;

public interface IDAL {
    IPrinter getPrinter();

    IScanner getScanner(EScannerType type);

    ICashDrawer getCashDrawer();

    ISys getSys();
}
