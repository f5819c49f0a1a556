/*
 * Concrete dimension member holding a name, number, long number and dimension, plus an id, temp
 * flag, original number and parent_child organization number. Of the constructor values only the
 * number can change later, through setNumber. copy builds a new member carrying all eight fields.
 * Changing the copy's number or id therefore leaves the source untouched.
 */
package kd.fi.bcm.spread.model;

public class DimMember implements IDimMember {

    private static final long serialVersionUID = 1L;

    private final String name;

    private String number;

    private final String longNumber;

    private final IDimension dimension;

    private long id;

    private boolean temp;

    /**
     * 特殊变量解析前的原始编码
     */
    private String oriNumber;

    private String par_SonNum;

    public DimMember(String name, String number, String longNumber, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.longNumber = longNumber;
        this.dimension = dimension;
    }

    /**
     * 同一成员的副本，供单元格各自持有
     */
    public DimMember copy() {
        // The dimension reference is shared with the source, not duplicated; only the member
        // object itself is new.
        DimMember m = new DimMember(name, number, longNumber, dimension);
        m.id = id;
        m.temp = temp;
        m.oriNumber = oriNumber;
        m.par_SonNum = par_SonNum;
        return m;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public boolean isTemp() {
        return temp;
    }

    public String getOriNumber() {
        return oriNumber;
    }

    public void setOriNumber(String oriNumber) {
        this.oriNumber = oriNumber;
    }

    @Override
    public String getPar_SonNum() {
        return par_SonNum;
    }

    public void setPar_SonNum(String par_SonNum) {
        this.par_SonNum = par_SonNum;
    }
}
