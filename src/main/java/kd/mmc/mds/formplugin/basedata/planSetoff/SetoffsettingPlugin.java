/*
 * Before a save or submit, clears jobid and rebuilds the entryentity grid from the entryentityg
 * and entryentitys grids. The target grid is emptied and refilled with as many rows as the longer
 * source grid. Row i takes its supply-side values from row i of entryentityg and its sales-side
 * values from row i of entryentitys. Multi-select strategy fields are flattened into comma-joined
 * strings of their numbers.
 */
package kd.mmc.mds.formplugin.basedata.planSetoff;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public class SetoffsettingPlugin extends AbstractBasePlugIn {

    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof Save || e.getSource() instanceof Submit) {
                this.getModel().setValue("jobid","");
                int gcount = this.getModel().getEntryRowCount("entryentityg");
                int scount = this.getModel().getEntryRowCount("entryentitys");
                int rowcount = 0;
                // For example, 3 supply rows and 5 sales rows give 5 target rows, and rows 3 and 4
                // get only the sales fields.
                if(gcount > scount){
                    rowcount = gcount;
                }else {
                    rowcount = scount;
                }
                // Old rows are dropped first so rows from an earlier save do not remain.
                this.getModel().deleteEntryData(ENTRYENTITY);
                if(rowcount <= 0)
                {
                    // When both source grids are empty, entryentity stays empty and the view is
                    // not refreshed.
                    return ;
                }
               this.getModel().batchCreateNewEntryRow(ENTRYENTITY,rowcount);
               for (int i=0;i < gcount ;i++  )
               {
                   // 供给调整策略
                   this.getModel().setValue("gfdataid", this.getModel().getValue("providersetid", i), i);
                    DynamicObjectCollection lstentsup = (DynamicObjectCollection)this.getModel().getValue("manustrategysup", i);
                    List<String> lstnumsup = new ArrayList<>();
                   for (DynamicObject dobj : lstentsup)
                   {
                       DynamicObject baseobj = dobj.getDynamicObject("fbasedataid");
                       lstnumsup.add(baseobj.getString("number"));
                   }
                   // Numbers are joined in collection order, so A and B become "A,B", and no
                   // selection gives an empty string.
                   this.getModel().setValue("tmanustrategysup",
                           String.join(",",lstnumsup),i);
               }
            for (int i=0;i < scount ;i++  )
            {
                //销售调整策略
                DynamicObjectCollection lstent = (DynamicObjectCollection)this.getModel().getValue("manustrategy", i);
                List<String> lstnum = new ArrayList<>();
                for (DynamicObject dobj : lstent)
                {
                    DynamicObject baseobj = dobj.getDynamicObject("fbasedataid");
                    lstnum.add(baseobj.getString("number"));
                }
                this.getModel().setValue("xfdataid", this.getModel().getValue("salesetid", i), i);
                this.getModel().setValue("tmanustrategy",
                        String.join(",",lstnum),i);
                // The row's sxh is copied into sxhcopy at the same row index.
                this.getModel().setValue("sxhcopy",this.getModel().getValue("sxh",i),i);
            }
            this.getView().updateView(ENTRYENTITY);
        }

    }

}
