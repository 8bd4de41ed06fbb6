/*
 * Wraps the binding list in one field, matching the saved JSON shape {"bindings":[...]}.
 */
package unnamed;

import java.util.List;

/**
 * 格子绑定信息列表
 */
public class CellBindings {
    private List<CellBinding> bindings;

    public List<CellBinding> getBindings() {
        return bindings;
    }

    public void setBindings(List<CellBinding> bindings) {
        this.bindings = bindings;
    }
}
