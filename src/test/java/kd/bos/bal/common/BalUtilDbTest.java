package kd.bos.bal.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;

/** Ids from the database are time-ordered, so a date maps to the id made at that time. */
class BalUtilDbTest {

    @Test
    void idByDateLiesBetweenIdsMadeBeforeAndAfter() throws InterruptedException {
        long before = DB.genGlobalLongIds(3)[2];
        Thread.sleep(5);
        Date date = new Date();
        Thread.sleep(5);
        long after = DB.genGlobalLongId();
        long id = BalUtil.getIdByDate(date);
        assertTrue(before < id && id <= after, before + " < " + id + " <= " + after);
        assertTrue(BalUtil.getIdByDays(1) < before);
    }
}
