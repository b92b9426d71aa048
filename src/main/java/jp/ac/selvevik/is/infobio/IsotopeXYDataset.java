/*
 * Supplies JFreeChart with one curve per isotope peak. Each curve is sampled at 200 points around
 * its mass and shaped as a Gaussian scaled by the peak's intensity.
 */
package jp.ac.selvevik.is.infobio;

import org.jfree.data.DomainOrder;
import org.jfree.data.general.AbstractSeriesDataset;
import org.jfree.data.xy.XYDataset;

class IsotopeXYDataset extends AbstractSeriesDataset implements XYDataset {
	double mass[]={812.0,813.0,814.0,815.0,816.0};
	double intensity[]={0.1,0.8,0.7,0.8,1.0};
	double fwhm=5000.0;

	/**
	 * The arrays passed in replace the defaults. One series is drawn for each mass that has an
	 * intensity.
	 */
	public IsotopeXYDataset(double m[],double i[]){
		mass=m;
		intensity=i;
	}
    public int getItemCount(int series) {
		return 200;
    }
    public double getXValue(int series, int item) {
    	// Items step by 0.01 from mass-1, so x covers mass-1 to mass+0.99.
    	return (double)item/100+mass[series]-1;
    }
    // Gaussian peak centred on the series mass
    public double getYValue(int series,int item) {
    	double new_mass=(double)item/100+mass[series]-1;
    	// The width is new_mass/10000, and the peak top is intensity*100 at item 100. For mass
    	// 812, item 0 lies 1 away with a width of about 0.08, so the value is near zero.
    	return Math.exp(-1*Math.pow((new_mass-mass[series])/(new_mass/10000.0),2))*intensity[series]*100;
    }
    public int getSeriesCount() {
        return Math.min(mass.length, intensity.length);
    }
    public Comparable getSeriesKey(int series) {
    	if(series==0) return "Monoisotopic";
    	else if(series==1) return "1st isotopic";
    	else if(series==2) return "2nd isotopic";
    	else if(series==3) return "3rd isotopic";
    	else return series+"th isotopic";
    }
	public Number getX(int series, int item) {
		return getXValue(series,item);
	}
	public Number getY(int series, int item) {
		return getYValue(series,item);
	}
	public DomainOrder getDomainOrder() {
		return DomainOrder.NONE;
	}
	
}
