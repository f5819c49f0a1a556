/*
 * Holds an ordered list of sheets, created with one empty Sheet, so getSheet(0) always works;
 * since no method adds sheets, any other index throws IndexOutOfBoundsException.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 工作簿，至少有一个表页
 */
public class Book implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Sheet> sheets = new ArrayList<>(1);

    public Book() {
        sheets.add(new Sheet());
    }

    public Sheet getSheet(int index) {
        return sheets.get(index);
    }
}
