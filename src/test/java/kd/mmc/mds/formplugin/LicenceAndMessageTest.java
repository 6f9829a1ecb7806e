/*
 * Checks that opening the quota data list without a licence is cancelled with the licence message,
 * and that the sale-order consumer acknowledges a message by passing its id to the callback.
 */
package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class LicenceAndMessageTest {
    @Test
    void listsWithoutLicenceAreNotOpened() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mds_quotadata");
        FormView list = FormView.open(parameter);
        assertTrue(list.isCancelled());
        assertEquals(List.of("当前用户没有应用的许可，请联系管理员分配许可。"), list.getMessages());

        FormView calculation = TestData.bill("mds_forecastcal", null);
        ((BasedataEdit) calculation.getControl("fcalplan")).click();
        assertTrue(calculation.getLastShownForm().isCancelled());
        assertEquals(list.getMessages(), calculation.getMessages());
    }

    @Test
    void saleOrderMessageIsAcknowledged() {
        List<String> acked = new ArrayList<>();
        new SaleOrderSyncConsumer().onMessage("{}", "msg-1", false, acked::add);
        assertEquals(List.of("msg-1"), acked);
    }
}
