// Stand-in of the host server framework: told when computers change in the free edition (the add-on registry entries that implement it).
package com.me.dc.server.addons.listener;

public interface FreeAddOnsComputerListener {

    void computersModified(Long[] resourceIDs);
}
