/*
 * Holds one cell id with its bar code. equals and hashCode look only at the cell id, so a set or
 * List.indexOf treats two bindings for the same cell as one entry, whatever their codes.
 */
package unnamed;

import java.util.Objects;

/**
 * 格子与条码的绑定；一个格子只绑定一个条码，相等即同一格子
 */
public class CellBinding {
    private int cellId;
    private String barCode;

    public CellBinding(int cellId, String barCode) {
        this.cellId = cellId;
        this.barCode = barCode;
    }

    public int getCellId() {
        return cellId;
    }

    public String getBarCode() {
        return barCode;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CellBinding && ((CellBinding) o).cellId == cellId;
    }

    @Override
    public int hashCode() {
        return Objects.hash(cellId);
    }
}
