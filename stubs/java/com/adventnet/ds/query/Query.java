// Stand-in of the host server framework: what every query has (a criteria).
package com.adventnet.ds.query;

public interface Query {
    Criteria getCriteria();

    void setCriteria(Criteria criteria);
}
