/*
 * Swing front end for ganglioside structure prediction from permethylated fragment masses. It
 * replaces the parent's input and condition panels with preset sample values. Its run method reads
 * every widget in a fixed order to configure a PredictionGa, runs it, and lists the top candidates
 * in the inherited result table. The adduct field is assigned during run and read again when
 * computing each row's mass. A bad value in any field except precursor mass aborts the run with an
 * error dialog.
 */
package jp.ac.selvevik.is.infobio;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

public class PredictionGUIGa extends PredictionGUI {

	/**
	 * Only retitles the inherited frame jf; building the window is left to the superclass
	 * constructor.
	 */
	PredictionGUIGa() throws Exception {
		jf.setTitle("Structure Predictor (ganglioside ver)");
	}

	@Override
	protected JPanel getInputJPanel() {
		JPanel jp = new JPanel();
		jp.setLayout(new BorderLayout());

		jp.add(new JLabel("Fragment mass (permethylated):"), BorderLayout.NORTH);
		// Preset fragment list, one mass per line. Any separator works, since run splits on every
		// character that is not a digit or a dot.
		query_ta = new JTextArea("111.1\n154.0\n228.2\n259.5\n306.2\n343.8\n365.9\n375.8\n397.8\n415.7\n434.7\n457.6\n463.6\n486.6\n575.5\n588.2\n604.8\n675.8\n778.6\n794.4\n810.6\n819.5\n834.4\n848.9\n866.3\n898.2\n1009.4\n1023.7\n1039.7\n1241.6\n1257.7\n1273.6\n1385.3\n1400.4\n1414.8\n1474.0\n1488.1\n1502.7\n1862.6\n1877.2");
		jp.add(new JScrollPane(query_ta), BorderLayout.CENTER);

		return jp;
	}

	@Override
	protected JPanel getExperimentalConditionJPanel() {
		JPanel jp = new JPanel();
		// Setting the inherited combo boxes here means the ganglioside defaults apply whenever
		// this panel is built. Pen and all methylated residues are off; dHex, Hex and HexNAc are
		// on.
		pen_cb.setSelectedItem("No");
		dhex_cb.setSelectedItem("Yes");
		hex_cb.setSelectedItem("Yes");
		hexnac_cb.setSelectedItem("Yes");
		penme_cb.setSelectedItem("No");
		dhexme_cb.setSelectedItem("No");
		hexme_cb.setSelectedItem("No");
		hexnacme_cb.setSelectedItem("No");
		formula_cb.setSelectedItem("TFIDF");

		// Twelve rows of label and field pairs, matching exactly the twelve pairs added below.
		jp.setLayout(new GridLayout(12, 2));
		jp.add(new JLabel("Fragment tolerance: "));
		jp.add(psd_tolerance_tf);
		jp.add(new JLabel("Permethylated mass: "));
		// A fresh field replaces the inherited one, and run reads precursor_mass_tf from this
		// instance.
		precursor_mass_tf = new JTextField("1877.1972");
		jp.add(precursor_mass_tf);
		jp.add(new JLabel("Precursor tolerance: "));
		jp.add(precursor_tolerance_tf);
		jp.add(new JLabel("Adduct ion: "));
		jp.add(adduct_cb);
		jp.add(new JLabel("Pen: "));
		jp.add(pen_cb);
		jp.add(new JLabel("dHex: "));
		jp.add(dhex_cb);
		jp.add(new JLabel("Hex: "));
		jp.add(hex_cb);
		jp.add(new JLabel("HexNAc: "));
		jp.add(hexnac_cb);
		jp.add(new JLabel("PenMe: "));
		jp.add(penme_cb);
		jp.add(new JLabel("dHexMe: "));
		jp.add(dhexme_cb);
		jp.add(new JLabel("HexMe: "));
		jp.add(hexme_cb);
		jp.add(new JLabel("HexNAcMe: "));
		jp.add(hexnacme_cb);
		return jp;
	}

	@Override
	public void run() {
		System.out.println("PredictionGa mode...");
		try {
			PredictionGa prediction = new PredictionGa();
			prediction.addObserver(this);

			{
				// For example "111.1\n154.0" yields "111.1" and "154.0". Empty tokens (from "\r\n"
				// or a leading separator) or tokens like "1.2.3" fail parsing, are printed to
				// stderr and skipped.
				String[] split = query_ta.getText().split("[^\\.\\d]");
				List<Double> fragment_query_list = new ArrayList<Double>();
				for(String str : split) {
					try {
						fragment_query_list.add(Double.parseDouble(str));
					} catch(Exception e) {
						System.err.println(e);
					}
				}
				// Copies the boxed list into the primitive array that setFragments takes.
				double[] fragment_query = new double[fragment_query_list.size()];
				int i = 0;
				for(double d : fragment_query_list) {
					fragment_query[i] = d;
					i++;
				}
				prediction.setFragments(fragment_query);
			}

			// Unlike the tolerances, an unparsable precursor mass is only logged and the run
			// continues without it.
			try {
				prediction.setPrecursorMass(Double.parseDouble(precursor_mass_tf.getText()));
			} catch (Exception e) {
				System.err.println("Precursor mass is null.");
			}
			try {
				prediction.setMsTolerance(Double.parseDouble(precursor_tolerance_tf.getText()));
			} catch (Exception e) {
				throw new Exception("'Precursor tolerance' contains error.\n" + e);
			}
			try {
				prediction.setPsdTolerance(Double.parseDouble(psd_tolerance_tf.getText()));				
			} catch (Exception e) {
				throw new Exception("'PSD tolerance' contains error.\n" + e);
			}
			try {
				String adduct_str = (String) adduct_cb.getSelectedItem();
				// Maps the combo label to the adduct code and keeps it in the inherited adduct
				// field, which later also drives the mass column. "No adduct" becomes the empty
				// string; any other label throws.
				if (adduct_str.equals("Na+"))
					adduct = "na";
				else if (adduct_str.equals("H+"))
					adduct = "h";
				else if (adduct_str.equals("Li+"))
					adduct = "li";
				else if (adduct_str.equals("K+"))
					adduct = "k";
				else if (adduct_str.equals("H-"))
					adduct = "h-";
				else if (adduct_str.equals("No adduct"))
					adduct = "";
				else
					throw new Exception(adduct_str + " is unknown adduct ion.");
				prediction.setAdduct(adduct);
			} catch (Exception e) {
				throw new Exception("'Adduct ion' contains error.\n" + e);
			}
			try {
				// Tries the Glycan constructor first and falls back to GlycanTools' normal-format
				// reader. Only when both fail is the run aborted, with both errors in the message.
				prediction.setGlycan(new Glycan(known_gc_tf.getText()));
			} catch (Exception e) {
				try {
					prediction.setGlycan(new GlycanTools().readNormalFormat(known_gc_tf.getText()));
				} catch (Exception e2) {
					throw new Exception("'Known structure' contains error.\n" + e + e2);
				}
			}
			try {
				// Each residue type is enabled only when its combo reads exactly "Yes". NeuAc is
				// always enabled regardless of the panel.
				prediction.setMax("pen", ((String) pen_cb.getSelectedItem()).equals("Yes"));
				prediction.setMax("dhex", ((String) dhex_cb.getSelectedItem()).equals("Yes"));
				prediction.setMax("hex", ((String) hex_cb.getSelectedItem()).equals("Yes"));
				prediction.setMax("hexnac", ((String) hexnac_cb.getSelectedItem()).equals("Yes"));
				prediction.setMax("penme", ((String) penme_cb.getSelectedItem()).equals("Yes"));
				prediction.setMax("dhexme", ((String) dhexme_cb.getSelectedItem()).equals("Yes"));
				prediction.setMax("hexme", ((String) hexme_cb.getSelectedItem()).equals("Yes"));
				prediction.setMax("hexnacme", ((String) hexnacme_cb.getSelectedItem()).equals("Yes"));
				prediction.setMax("neuac", true);
			} catch (Exception e) {
				throw new Exception("'max' contains error.\n" + e);
			}
			try {
				List<String> ceramide_list = new ArrayList<String>();
				List<String> long_chain_base_list = new ArrayList<String>();
				List<String> fatty_acid_list = new ArrayList<String>();
				// sort tokens into whole ceramides, long chain bases and fatty acids by their prefix
				for(String token : ceramide_tf.getText().split("[^\\w:-]")) {
					// Tokens split on anything but word characters, colon and hyphen. "dc18:1" is
					// a whole ceramide, "d18:1" a long chain base, "c24:0" a fatty acid, and
					// ranges like "d18-20:1" are allowed. The part after the colon is a single
					// digit, and tokens matching none of the patterns are dropped silently.
					if(token.matches("^[dt][ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
						ceramide_list.add(token);
					} else if(token.matches("^[dt][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
						long_chain_base_list.add(token);
					} else if(token.matches("^[ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
						fatty_acid_list.add(token);
					}
				}
				prediction.setCeramide(ceramide_list);
				prediction.setLongChainBase(long_chain_base_list);
				prediction.setFattyAcid(fatty_acid_list);
			} catch (Exception e) {
				throw new Exception("'Ceramide' contains error.\n" + e);
			}				
			try {
				String scoring_formula_str = (String) formula_cb.getSelectedItem();
				if (scoring_formula_str.equals("POSITIVE"))
					prediction.setScoringFormula(Candidate.POSITIVE_SCORING);
				else if (scoring_formula_str.equals("TFIDF"))
					prediction.setScoringFormula(Candidate.TFIDF_SCORING);
				else if (scoring_formula_str.equals("PENALTY01"))
					prediction.setScoringFormula(Candidate.PENALTY01_SCORING);
				else if (scoring_formula_str.equals("PENALTY001"))
					prediction.setScoringFormula(Candidate.PENALTY001_SCORING);
				else if (scoring_formula_str.equals("PMF"))
					prediction.setScoringFormula(Candidate.PMF_SCORING);
				else if (scoring_formula_str.equals("GEOMETRICAVG"))
					prediction.setScoringFormula(Candidate.GEOMETRICAVG_SCORING);
				else
					throw new Exception(scoring_formula_str + " is unknown adduct ion.");
			} catch (Exception e) {
				throw new Exception("'Scoring' contains error.\n" + e);
			}
			try {
				// The window size is fixed at 1 and is not read from the UI.
				prediction.setWindowSize(1);
			} catch (Exception e) {
				throw new Exception("'Window size' contains error.\n" + e);
			}

			// getPrediction is where the configured search actually runs.
			List<? extends Candidate> candidate_list = prediction.getPrediction();
			Iterator<? extends Candidate> iterator = candidate_list.iterator();
			DefaultTableModel model = new DefaultTableModel(title, 0);

			// Shows at most 50 rows, while the completion dialog reports the full candidate count.
			for (int i = 0; i < 50; i++) {
				if (!iterator.hasNext())
					break;
				// A candidate that is not a CandidateGa would throw ClassCastException, which the
				// outer catch reports.
				CandidateGa candidate = (CandidateGa) iterator.next();
				String[] data = new String[4];
				data[0] = String.format("%.4f", candidate.getScore());
				// Falls back to toString when conversion to normal format throws.
				try {
					data[1] = candidate.getIntactGlycan().toNormalFormat();
				} catch (Exception e) {
					data[1] = candidate.getIntactGlycan().toString();
				}
				data[2] = String.format("%.4f", candidate.getOccupancy());
				// Mass uses the inherited monoavg setting and the adduct code chosen above.
				data[3] = String.format("%.4f", candidate.getIntactGlycan().getMass(monoavg, adduct));
				model.addRow(data);
			}

			result_ta.setModel(model);
			// The sorter must be attached before sortByValue can order the rows.
			TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(model);
			result_ta.setRowSorter(sorter);
			sortByValue(sorter);
			super.resetTableColumnSize();

			Toolkit.getDefaultToolkit().beep();
			// These UIManager keys change dialog defaults application-wide, not just for this
			// message.
			UIManager.put("OptionPane.messageDialogTitle", "Messege");
			UIManager.put("OptionPane.okButtonText", "OK");
			JOptionPane.showMessageDialog(jf, "Calclation is finished.\n" + pm.getNote() + "\n" + "Candidate structure: " + candidate_list.size());
			start.setEnabled(true);
			reset.setEnabled(true);

		} catch (Exception e) {
			// On any failure the progress monitor is closed and both buttons are re-enabled, as on
			// success, so the user can correct input and rerun.
			pm.close();
			JOptionPane.showMessageDialog(jf, "ERROR: " + e);
			e.printStackTrace();
			start.setEnabled(true);
			reset.setEnabled(true);
		}
	}

	public static void main(String[] args) throws Exception {
		new PredictionGUIGa();
	}
}
