/*
 * Servlet that draws an isotope pattern as a PNG. It reads the numbered request parameters mass0,
 * mass1, ... and intensity0, intensity1, ..., copies them into arrays and hands them to
 * IsotopeXYDataset for a JFreeChart line chart.
 */
package jp.ac.selvevik.is.infobio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;

public class Isotope extends HttpServlet {
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		List<Double> mass=new ArrayList<>();
		List<Double> intensity=new ArrayList<>();

		// Reading stops at the first missing index, so with mass0 and mass2 only mass0 is read. A
		// non-numeric value throws NumberFormatException.
		for(int i=0;request.getParameter("mass"+i)!=null;i++){
			mass.add(Double.parseDouble(request.getParameter("mass"+i)));
		}
		for(int i=0;request.getParameter("intensity"+i)!=null;i++){
			intensity.add(Double.parseDouble(request.getParameter("intensity"+i)));
		}
		double[] xm=new double[mass.size()];
		int k=0;
		Iterator<Double> ite=mass.iterator();
		while(ite.hasNext()){
			xm[k++]=ite.next().doubleValue();
		}
		k=0;
		double[] yi=new double[intensity.size()];
		ite=intensity.iterator();
		while(ite.hasNext()){
			yi[k++]=ite.next().doubleValue();
		}
		
		// One series is drawn per mass that has an intensity at the same index.
		JFreeChart chart = ChartFactory.createXYLineChart(
				"", "m/z", "Intensity (%)", new IsotopeXYDataset(xm,yi),
		        PlotOrientation.VERTICAL, true, true, true);
		response.setContentType("image/png");
		// The chart is written straight to the response stream at 500 by 300 pixels.
		ChartUtilities.writeChartAsPNG(response.getOutputStream(), chart, 500, 300);
	}
}
