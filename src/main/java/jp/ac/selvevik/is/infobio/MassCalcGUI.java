/*
 * Swing window that turns a typed composition into an m/z value and a five-peak isotope chart. The
 * constructor stacks an input row, the chart and an adduct/mass-mode row, then shows the frame.
 * Every input widget reports to actionPerformed, which reparses the composition, fills the result
 * field, rewrites the composition in parsed form and swaps in a new chart. A failed recalculation
 * shows ERROR! and keeps the previous chart.
 */
package jp.ac.selvevik.is.infobio;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;

public class MassCalcGUI extends JFrame implements ActionListener {

	/**
	 * Composition input; after each successful calculation its text is replaced by the parsed form
	 * of the composition.
	 */
	JTextField tf_comp;
	JTextField tf_mass;
	JComboBox cb_monoavg;
	JComboBox cb_adduct;
	ChartPanel cpl;

	MassCalcGUI() throws Exception {
		super("Mass Calculator");
		
		this.setLayout(new BorderLayout());
		this.add(getIOPanel(),BorderLayout.NORTH);
		JFreeChart chart;
		// The chart starts with no dataset and is later replaced wholesale on each calculation,
		// not updated in place.
		chart = ChartFactory.createXYLineChart(
				"",
				"m/z",
				"Intensity (%)",
				null,
				PlotOrientation.VERTICAL,
				true,
				true,
				true);

		cpl = new ChartPanel(chart);
		this.add(cpl, BorderLayout.CENTER);
		this.add(getConditionPanel(),BorderLayout.SOUTH);
		try {
			String lookAndFeel="com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
			
			// The look and feel is set after the components exist, so updateComponentTreeUI is
			// needed to restyle them; where this class is unavailable the default look stays and
			// only a message is printed.
			UIManager.setLookAndFeel(lookAndFeel);
			SwingUtilities.updateComponentTreeUI(this);
		
		} catch (Exception e) {
				System.err.println("Cannot use WindowsLookAndFeel: "+e);
		}	
		pack();
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setVisible(true);
	}

	private JPanel getIOPanel() {
		JPanel p=new JPanel();
		p.setLayout(new BorderLayout());
		p.add(new JLabel("Composition: "),BorderLayout.WEST);
		tf_comp=new JTextField(24);
		tf_comp.setText("dc34:1, Hex*2, HexNAc*3");
		// Pressing Enter here recalculates, the same as the Calculate button.
		tf_comp.addActionListener(this);
		p.add(tf_comp, BorderLayout.CENTER);

		JPanel p2=new JPanel();
		p2.add(new JLabel("="));
		tf_mass=new JTextField(8);
		p2.add(tf_mass);
		JButton btn=new JButton("Calculate");
		btn.addActionListener(this);
		p2.add(btn);
		p.add(p2,BorderLayout.EAST);
		return p;
	}

	private JPanel getConditionPanel() {
		JPanel p=new JPanel();
		p.setLayout(new GridLayout(1,6));
		p.add(new JLabel(""));
		p.add(new JLabel(""));
		p.add(new JLabel("Adduct ion: "));
		cb_adduct=new JComboBox(new String[]{"Na+","H+","Li+","K+","H-","M.W."});
		// Changing either selector also recalculates at once from the current composition text.
		cb_adduct.addActionListener(this);
		p.add(cb_adduct);
		p.add(new JLabel("Mass mode: "));
		cb_monoavg=new JComboBox(new String[]{"Monoisotopic","Average"});
		cb_monoavg.addActionListener(this);
		p.add(cb_monoavg);
		return p;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			Composition c = new Composition(tf_comp.getText());
			boolean mono =((String)cb_monoavg.getSelectedItem()).equals("Monoisotopic");
			String adduct = (String)cb_adduct.getSelectedItem();
			// Maps display labels to the lower-case adduct codes the mass routines take; M.W.
			// becomes the empty string, meaning no adduct.
			if (adduct.equals("Na+"))adduct="na";
			else if (adduct.equals("H+"))adduct="h";
			else if (adduct.equals("Li+"))adduct="li";
			else if (adduct.equals("K+"))adduct="k";
			else if (adduct.equals("H-"))adduct="h-";
			else if (adduct.equals("M.W."))adduct="";
			else throw new Exception(adduct+" is unknown adduct ion.");

			tf_mass.setText(String.format("%.4f",c.getMass(mono,adduct)));
			tf_comp.setText(c.toString());
			MassCalc mc = new MassCalc(mono,adduct);
			// Peaks sit at 1 unit steps from the base m/z: a base of 1500.0 gives peaks at 1500.0
			// through 1504.0, each paired with the isotope intensity of the same index.
			int maxisotope = 5;
			double[] mass = new double[maxisotope];
			double[] intensity = new double[mass.length];
			for (int i=0; i<mass.length; i++) {
				mass[i] = mc.getMass(c)+i;
				intensity[i] = mc.getIsotopeIntensity(i);
			}
			IsotopeXYDataset data = new IsotopeXYDataset(mass, intensity);
			JFreeChart chart = ChartFactory.createXYLineChart(
					"",
					"m/z",
					"Intensity (%)",
					data,
					PlotOrientation.VERTICAL,
					true,
					true,
					true);
			cpl.setChart(chart);
		} catch (Exception ex) {
			tf_mass.setText("ERROR!");
			System.err.println(ex);
		}
	}

	public static void main(String args[]) throws Exception {
		new MassCalcGUI();
	}
	
	 
}
