// Stand-in for the Kingdee Cosmic platform: renders an entry grid's columns in the given order (kept as the grid's control metadata "columns").
package kd.bos.form.gridconfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.IFormView;

public final class GridConfigRenderUtils {
    private GridConfigRenderUtils() {
    }

    public static void renderGridConfig(IFormView view, String entryKey, List<GridConfigurationRow> columns) {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("columns", new ArrayList<>(columns));
        view.updateControlMetadata(entryKey, metadata);
    }
}
