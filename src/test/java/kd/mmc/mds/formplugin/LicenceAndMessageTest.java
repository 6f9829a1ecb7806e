package kd.mmc.mds.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

class LicenceAndMessageTest {
    @Test
    void listWithoutLicenceIsNotOpened() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("mds_quotadata");
        FormView list = FormView.open(parameter, new mdsLisCheckListPlugin(), new PurQuotaAllocateListPlugin());
        assertTrue(list.isCancelled());
        assertEquals(1, list.getMessages().size());
    }

    @Test
    void saleOrderMessageIsAcknowledged() {
        List<String> acked = new ArrayList<>();
        new SaleOrderSyncConsumer().onMessage("{}", "msg-1", false, acked::add);
        assertEquals(List.of("msg-1"), acked);
    }
}
