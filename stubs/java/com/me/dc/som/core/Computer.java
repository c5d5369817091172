// Stand-in of the host server framework: the identity an agent gives for its computer.
package com.me.dc.som.core;

public class Computer {

    private final String computerName;
    private final String domainName;
    private final Long customerId;
    private final String uniqueValue;
    private Integer osPlatForm;

    public Computer(String computerName, String domainName, Long customerId, String uniqueValue) {
        this.computerName = computerName;
        this.domainName = domainName;
        this.customerId = customerId;
        this.uniqueValue = uniqueValue;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getDomainName() {
        return domainName;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public String getUniqueValue() {
        return uniqueValue;
    }

    public Integer getOsPlatForm() {
        return osPlatForm;
    }

    public void setOsPlatForm(Integer osPlatForm) {
        this.osPlatForm = osPlatForm;
    }
}
