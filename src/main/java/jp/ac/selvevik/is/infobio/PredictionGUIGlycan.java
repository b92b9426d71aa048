/*
 * Builds a Swing window that takes fragment m/z values, a precursor mass, tolerances, an adduct,
 * residue toggles, a known partial structure and a scoring choice, then runs a Prediction and
 * lists up to 50 ranked candidates. The constructor assembles the panels, and Start opens a
 * ProgressMonitor and starts run() on a new thread. run() reads the form into the Prediction,
 * registers this object as its observer and fills a fresh table model. update() feeds progress to
 * the monitor and clears the Prediction's flag on cancel. The field pm must be created by
 * actionPerformed before run() or update() use it.
 */
package jp.ac.selvevik.is.infobio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

public class PredictionGUIGlycan implements Observer, ActionListener, Runnable {

	/**
	 * Set by run() from the adduct combo and read again when the m/z column is formatted, so shown
	 * masses use the same adduct as the search; the initial "na" matches the default "Na+" item.
	 */
	String adduct = "na";
	/**
	 * Passed to Candidate.getMass for the m/z column; nothing in this class reassigns it.
	 */
	boolean monoavg = true;

	JFrame jf = new JFrame("Structure Predictor (free/PA oligosaccharide ver)");

	/**
	 * run() splits this text on every character that is not a digit or a dot, so any separator
	 * between numbers works.
	 */
	JTextArea query_ta = new JTextArea("210.46\n226.40\n259.28\n304.23\n322.24\n347.22\n388.27\n406.33\n507.56\n512.00\n525.63\n532.50\n550.61\n568.62\n696.83\n712.80\n730.76\n753.75\n760.46\n786.82\n831.78\n849.81\n874.75\n915.72\n933.68\n975.46\n990.71\n993.66\n996.84\n1011.81\n1034.68\n1047.76\n1052.76\n1077.76\n1095.74\n1111.85\n1118.75\n1126.02\n1129.14\n1151.93\n1171.90\n1196.97\n1199.47\n1214.88\n1280.94\n1299.03\n1359.16\n1361.36\n1377.22\n1400.49\n1418.19\n1472.53\n1579.87");
	JTextField precursor_mass_tf = new JTextField("");
	JTextField precursor_tolerance_tf = new JTextField("2.0");
	JTextField psd_tolerance_tf = new JTextField("2.0");
	/**
	 * run() first tries the Glycan constructor on this text, then GlycanTools.readNormalFormat.
	 */
	JTextField known_gc_tf = new JTextField("GlcNAcPA-GlcNAc-Man(-Man)-Man");

	/**
	 * These display strings must match the equals chain in run(); an item missing there raises an
	 * exception that aborts the search.
	 */
	JComboBox adduct_cb = new JComboBox(new String[] { "Na+", "H+", "Li+", "K+", "H-", "No adduct" });
	/**
	 * Each Yes/No toggle becomes a boolean passed to Prediction.setMax under a lowercase residue
	 * key in run().
	 */
	JComboBox pen_cb = new JComboBox(new String[] { "Yes", "No" });
	JComboBox dhex_cb = new JComboBox(new String[] { "Yes", "No" });
	JComboBox hex_cb = new JComboBox(new String[] { "Yes", "No" });
	JComboBox hexnac_cb = new JComboBox(new String[] { "Yes", "No" });
	JComboBox penme_cb = new JComboBox(new String[] { "Yes", "No" });
	JComboBox dhexme_cb = new JComboBox(new String[] { "Yes", "No" });
	JComboBox hexme_cb = new JComboBox(new String[] { "Yes", "No" });
	JComboBox hexnacme_cb = new JComboBox(new String[] { "Yes", "No" });

	JTextArea ceramide_tf = new JTextArea("dc30-44:1, dh30-44:1,\ntc30-44:0, th30-44:0");
	/**
	 * Names must match the chain in run() that maps them to Candidate scoring constants.
	 */
	JComboBox formula_cb = new JComboBox(new String[] { "POSITIVE", "TFIDF", "PENALTY01", "PENALTY001", "PMF", "GEOMETRICAVG" });

	JButton start = new JButton("Start search");
	JButton reset = new JButton("Reset form");

	/**
	 * Column order matters: resetTableColumnSize sizes columns 0, 2 and 3, and run() builds each
	 * new result model with this same title.
	 */
	String[] title = { "Score", "Candidate structure", "Occupancy", "m/z" };
	DefaultTableModel tm = new DefaultTableModel(title, 0);
	JTable result_ta = new JTable(tm);
	/**
	 * Replaced on every Start click; the error path of run() closes it.
	 */
	ProgressMonitor pm;

	protected JPanel getInputJPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());

		p.add(new JLabel("Fragment mass:"), BorderLayout.NORTH);
		p.add(new JScrollPane(query_ta), BorderLayout.CENTER);
		return p;
	}

	protected JPanel getExperimentalConditionJPanel() {
		JPanel p = new JPanel();

		// Defaults are applied each time this panel is built, so the combos start in this state
		// whatever the declarations say.
		pen_cb.setSelectedItem("No");
		dhex_cb.setSelectedItem("Yes");
		hex_cb.setSelectedItem("Yes");
		hexnac_cb.setSelectedItem("Yes");
		penme_cb.setSelectedItem("No");
		dhexme_cb.setSelectedItem("No");
		hexme_cb.setSelectedItem("No");
		hexnacme_cb.setSelectedItem("No");
		formula_cb.setSelectedItem("TFIDF");

		// Components fill the grid row by row, so each label sits to the left of its field in add
		// order.
		p.setLayout(new GridLayout(12, 2));
		p.add(new JLabel("Fragment tolerance: "));
		p.add(psd_tolerance_tf);
		p.add(new JLabel("Precursor mass: "));
		p.add(precursor_mass_tf);
		p.add(new JLabel("Precursor tolerance: "));
		p.add(precursor_tolerance_tf);
		p.add(new JLabel("Adduct ion: "));
		p.add(adduct_cb);
		p.add(new JLabel("Pen: "));
		p.add(pen_cb);
		p.add(new JLabel("dHex: "));
		p.add(dhex_cb);
		p.add(new JLabel("Hex: "));
		p.add(hex_cb);
		p.add(new JLabel("HexNAc: "));
		p.add(hexnac_cb);
		p.add(new JLabel("PenMe: "));
		p.add(penme_cb);
		p.add(new JLabel("dHexMe: "));
		p.add(dhexme_cb);
		p.add(new JLabel("HexMe: "));
		p.add(hexme_cb);
		p.add(new JLabel("HexNAcMe: "));
		p.add(hexnacme_cb);

		return p;
	}

	protected JPanel getKnownConditionJPanel() {
		JPanel p = new JPanel();
		p.setLayout(new GridBagLayout());
		// The label keeps its natural width on the west, while the field in column 1 gets weightx
		// 1 and takes all extra width.
		GridBagConstraints center = new GridBagConstraints();
		center.gridx = 0;
		center.gridy = 1;
		center.anchor = GridBagConstraints.WEST;
		p.add(new JLabel("Known: "), center);

		GridBagConstraints right = new GridBagConstraints();
		right.gridx = 1;
		right.gridy = 1;
		right.fill = GridBagConstraints.HORIZONTAL;
		right.weightx = 1;
		p.add(known_gc_tf, right);

		return p;
	}

	protected JPanel getComputationalConditionJPanel() {

		// These bytes become the text of the gray label placed left of the buttons.
		byte[] b = { '(', 'c', ')', ' ', 'T', 'a', 'r', 'o', ' ', 'S', 'a', 'm', 'p', 'l', 'e' };

		JPanel p = new JPanel();
		p.setLayout(new GridLayout(1, 2));
		p.add(new JLabel("Scoring: "));
		p.add(formula_cb);

		JPanel q = new JPanel();
		q.setLayout(new GridLayout(1, 2));

		// Listeners are added here, so building this panel twice would register this object twice
		// and each click would run actionPerformed twice.
		start.addActionListener(this);
		reset.addActionListener(this);
		JLabel label = new JLabel(new String(b));
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setForeground(Color.gray);
		q.add(label);
		q.add(start);
		q.add(reset);

		JPanel r = new JPanel();
		r.setLayout(new BorderLayout());
		r.add(p, BorderLayout.NORTH);
		r.add(q, BorderLayout.SOUTH);

		return r;
	}

	protected JPanel getConditionJPanel() {

		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(getExperimentalConditionJPanel(), BorderLayout.NORTH);
		p.add(getKnownConditionJPanel(), BorderLayout.CENTER);
		p.add(getComputationalConditionJPanel(), BorderLayout.SOUTH);

		return p;
	}

	protected JPanel getOutputJPanel() {
		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());

		// Runs once the table exists; run() calls it again because setModel rebuilds the columns
		// and drops their widths and renderers.
		resetTableColumnSize();
		JScrollPane jsp = new JScrollPane(result_ta);
		jsp.addMouseListener(new MouseListener() {
			public void mouseExited(MouseEvent arg0) {
			}

			public void mouseEntered(MouseEvent arg0) {
			}

			public void mousePressed(MouseEvent arg0) {
			}

			public void mouseReleased(MouseEvent arg0) {
			}

			// A right click (BUTTON3) on the scroll pane prints the result table; a printing
			// failure is only logged.
			public void mouseClicked(MouseEvent arg0) {
				if (arg0.getButton() == MouseEvent.BUTTON3) {
					try {
						result_ta.print();
					} catch (Exception e) {
						System.out.println("Cannot print: " + e);
					}
				}
			}
		});

		p.add(new JLabel("Result:"), BorderLayout.NORTH);
		p.add(jsp, BorderLayout.CENTER);
		return p;
	}

	/**
	 * Equal min and max widths fix score and occupancy at 70 and m/z at 80, leaving the structure
	 * column all remaining width; one right-aligning renderer is shared by the three numeric
	 * columns.
	 */
	protected void resetTableColumnSize() {
		DefaultTableCellRenderer dtcr = new DefaultTableCellRenderer();
		dtcr.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
		TableColumn tc;
		tc = result_ta.getColumnModel().getColumn(0);
		tc.setMinWidth(70);
		tc.setMaxWidth(70);
		tc.setCellRenderer(dtcr);
		tc = result_ta.getColumnModel().getColumn(2);
		tc.setMinWidth(70);
		tc.setMaxWidth(70);
		tc.setCellRenderer(dtcr);
		tc = result_ta.getColumnModel().getColumn(3);
		tc.setMinWidth(80);
		tc.setMaxWidth(80);
		tc.setCellRenderer(dtcr);
	}

	public PredictionGUIGlycan() throws Exception {
		jf.setLayout(new BorderLayout());

		JPanel p = new JPanel();
		p.setLayout(new BorderLayout());
		p.add(getInputJPanel(), BorderLayout.CENTER);
		p.add(getConditionJPanel(), BorderLayout.SOUTH);
		jf.getContentPane().add(p, BorderLayout.WEST);
		jf.getContentPane().add(getOutputJPanel(), BorderLayout.CENTER);
		// Clicking the tray icon toggles the window; if the tray is unsupported or the icon is not
		// an ImageIcon, the exception is logged and the window works without it.
		try {
			SystemTray st = SystemTray.getSystemTray();
			ImageIcon iicon = (ImageIcon) UIManager.getIcon("FileView.computerIcon");
			TrayIcon tray = new TrayIcon(iicon.getImage());
			tray.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (jf.isShowing()) {
						jf.setVisible(false);
					} else {
						jf.setVisible(true);
						jf.toFront();
					}
				}
			});
			st.add(tray);
		} catch (Exception e) {
			System.err.println("Cannot use SystemTray: " + e);
		}
		// The look and feel is set after the components exist, so updateComponentTreeUI is needed
		// to restyle them.
		try {
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
			SwingUtilities.updateComponentTreeUI(jf);
		} catch (Exception e) {
			System.err.println("Cannot use WindowsLookAndFeel: " + e);
		}

		jf.setSize(900, 700);
		// Closing the window ends the JVM, including a search thread still running.
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.setVisible(true);
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == start) {
			DefaultTableModel dm = (DefaultTableModel) result_ta.getModel();
			// Old rows are cleared and both buttons disabled so a second search cannot start
			// mid-run; run() re-enables them on both its success and error paths.
			dm.setRowCount(0);
			start.setEnabled(false);
			reset.setEnabled(false);

			try {
				UIManager.put("ProgressMonitor.progressText", "Progress Monitor");
				UIManager.put("OptionPane.cancelButtonText", "Cancel");
			} catch (Exception e) {
				System.err.println("ProgressMonitor connot edit: " + e);
			}

			// The padded note sets the dialog width, leaving room for the longer notes update()
			// writes later; progress runs 0 to 100.
			pm = new ProgressMonitor(jf, "Calculating...", "Creating Glycan Composition from precursor and fragment mass...                        ", 0, 100);
			// Zero delays show the monitor at once rather than after the default wait.
			pm.setMillisToDecideToPopup(0);
			pm.setMillisToPopup(0);
			pm.setProgress(0);
			// The search runs off the event thread, so the window keeps repainting while
			// Prediction works.
			new Thread(this).start();
		} else if (ae.getSource() == reset) {
			// Reset clears only the fragment text and the result rows; every other field keeps its
			// value.
			query_ta.setText("");
			DefaultTableModel dm = (DefaultTableModel) result_ta.getModel();
			dm.setRowCount(0);
		}
	}

	/**
	 * Called by the Prediction on the worker thread; p.percent drives the bar and the message
	 * becomes the note, which run() later repeats in the finish dialog.
	 */
	public void update(Observable obs, Object str) {
		if (obs instanceof Prediction) {
			Prediction p = (Prediction) obs;
			pm.setProgress(p.percent);
			pm.setNote(str.toString());
			StringBuilder sb = new StringBuilder(32);
			MemoryMXBean m = ManagementFactory.getMemoryMXBean();
			MemoryUsage h = m.getHeapMemoryUsage();
			sb.append(" Memory: ");
			// Bytes are scaled to megabytes, e.g. 52428800 used bytes prints as 50.0.
			sb.append(String.format("%.1f/", h.getUsed() / 1024. / 1024.));
			sb.append(String.format("%.1fMB", h.getMax() / 1024. / 1024.));
			System.out.println(str + " " + sb);
			if (pm.isCanceled()) {
				pm.close();
				// Clearing p.flag is the only cancel signal this class sends to the Prediction.
				p.flag = false;
			}
		} else {
			System.out.println("ERROR: unknown incetance of observerable class.");
		}
	}

	public void run() {
		try {
			Prediction p = new Prediction();
			p.addObserver(this);

			// For "210.46\n226.40" this yields two tokens; empty tokens from adjacent separators
			// such as "\r\n" fail to parse and are logged and skipped, and an empty area gives no
			// fragments at all.
			String[] array = query_ta.getText().split("[^\\.\\d]");
			List<Double> list = new ArrayList<Double>();
			for (String s : array) {
				try {
					list.add(Double.parseDouble(s));
				} catch (Exception e) {
					System.err.println(e);
				}
			}
			double[] fragments = new double[list.size()];
			{
				int i = 0;
				Iterator<Double> iter = list.iterator();
				while (iter.hasNext()) {
					fragments[i] = iter.next().doubleValue();
					i++;
				}
			}
			p.setFragments(fragments);

			// Precursor mass is optional: a blank or bad value is only logged and setPrecursorMass
			// is skipped, while the fields below abort the search on error.
			try {
				p.setPrecursorMass(Double.parseDouble(precursor_mass_tf.getText()));
			} catch (Exception e) {
				System.err.println("Precursor mass is null.");
			}

			try {
				p.setMsTolerance(Double.parseDouble(precursor_tolerance_tf.getText()));
			} catch (Exception e) {
				throw new Exception("'Precursor tolerance' contains error.\n" + e);
			}

			try {
				p.setPsdTolerance(Double.parseDouble(psd_tolerance_tf.getText()));
			} catch (Exception e) {
				throw new Exception("'PSD tolerance' contains error.\n" + e);
			}

			// "No adduct" maps to the empty string; the field is updated before setAdduct so the
			// m/z column later uses the same code.
			try {
				String tmp = (String) adduct_cb.getSelectedItem();
				if (tmp.equals("Na+")) {
					adduct = "na";
				} else if (tmp.equals("H+")) {
					adduct = "h";
				} else if (tmp.equals("Li+")) {
					adduct = "li";
				} else if (tmp.equals("K+")) {
					adduct = "k";
				} else if (tmp.equals("H-")) {
					adduct = "h-";
				} else if (tmp.equals("No adduct")) {
					adduct = "";
				} else {
					throw new Exception(tmp + " is unknown adduct ion.");
				}
				p.setAdduct(adduct);
			} catch (Exception e) {
				throw new Exception("'Adduct ion' contains error.\n" + e);
			}

			try {
				p.setGlycan(new Glycan(known_gc_tf.getText()));
			} catch (Exception e) {
				// If both parsers fail, the message carries both exceptions.
				try {
					p.setGlycan(new GlycanTools().readNormalFormat(known_gc_tf.getText()));
				} catch (Exception ee) {
					throw new Exception("'Known structure' contains error.\n" + e + ee);
				}
			}

			try {
				p.setMax("pen", ((String) pen_cb.getSelectedItem()).equals("Yes"));
				p.setMax("dhex", ((String) dhex_cb.getSelectedItem()).equals("Yes"));
				p.setMax("hex", ((String) hex_cb.getSelectedItem()).equals("Yes"));
				p.setMax("hexnac", ((String) hexnac_cb.getSelectedItem()).equals("Yes"));
				p.setMax("penme", ((String) penme_cb.getSelectedItem()).equals("Yes"));
				p.setMax("dhexme", ((String) dhexme_cb.getSelectedItem()).equals("Yes"));
				p.setMax("hexme", ((String) hexme_cb.getSelectedItem()).equals("Yes"));
				p.setMax("hexnacme", ((String) hexnacme_cb.getSelectedItem()).equals("Yes"));
			} catch (Exception e) {
				throw new Exception("'max' contains error.\n" + e);
			}

			try {
				String tmp = (String) formula_cb.getSelectedItem();
				if (tmp.equals("POSITIVE")) {
					p.setScoringFormula(Candidate.POSITIVE_SCORING);
				} else if (tmp.equals("TFIDF")) {
					p.setScoringFormula(Candidate.TFIDF_SCORING);
				} else if (tmp.equals("PENALTY01")) {
					p.setScoringFormula(Candidate.PENALTY01_SCORING);
				} else if (tmp.equals("PENALTY001")) {
					p.setScoringFormula(Candidate.PENALTY001_SCORING);
				} else if (tmp.equals("PMF")) {
					p.setScoringFormula(Candidate.PMF_SCORING);
				} else if (tmp.equals("GEOMETRICAVG")) {
					p.setScoringFormula(Candidate.GEOMETRICAVG_SCORING);
				} else {
					throw new Exception(tmp + " is unknown adduct ion.");
				}
			} catch (Exception e) {
				throw new Exception("'Scoring' contains error.\n" + e);
			}

			try {
				// The window size is fixed at 1 and not exposed in the form.
				p.setWindowSize(1);
			} catch (Exception e) {
				throw new Exception("'Window size' contains error.\n" + e);
			}

			// Blocks this worker thread until the prediction ends; progress arrives meanwhile
			// through update().
			List<? extends Candidate> candidates = p.getPrediction();
			// Sorts the returned list in place; for occupancies 0.8 and 0.6 the difference is
			// -0.2, signum gives -1, so the 0.8 candidate comes first.
			Collections.sort(candidates, new Comparator<Candidate>() {
				public int compare(Candidate c1, Candidate c2) {
					double diff = 0;
					try {
						double occupancy1 = c1.getOccupancy();
						double occupancy2 = c2.getOccupancy();
						if (occupancy2 == occupancy1) {
							diff = c1.countLeaf() - c2.countLeaf();
						} else {
							diff = occupancy2 - occupancy1;
						}
					} catch (Exception e) {
						System.err.println("Prediction.getPrediction(): score compare error");
					}
					// Sorts by occupancy, highest first, and on equal occupancy by fewer leaves
					// first. Only the sign of the difference is returned, so any gap orders the
					// pair. A failure in either getter compares as equal.
					return (int) Math.signum(diff);
				}
			});

			Iterator<? extends Candidate> iter = candidates.iterator();
			// A new model replaces the cleared one, so the table is rebuilt in one setModel call
			// once all rows are ready.
			DefaultTableModel dm = new DefaultTableModel(title, 0);
			// At most 50 rows are shown, while the finish dialog reports the full candidate count.
			for (int i = 0; i < 50 && iter.hasNext(); i++) {
				Candidate c = iter.next();
				String[] sa = new String[4];
				sa[0] = String.format("%.4f", c.getScore()); // score
				try {
					// If the candidate cannot be written in normal format, its toString text is
					// shown instead.
					sa[1] = c.toNormalFormat(); // Structure;
				} catch (Exception e) {
					sa[1] = c.toString();
				}
				sa[2] = String.format("%.4f", c.getOccupancy()); // occupancy
				// The m/z uses the monoavg flag and the adduct code chosen above.
				sa[3] = String.format("%.4f", c.getMass(monoavg, adduct)); // mass
				dm.addRow(sa);
			}
			result_ta.setModel(dm);
			// The sorter lets the user re-sort by clicking headers; PredictionGUI.sortByValue is
			// handed it before column sizes are restored.
			TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(dm);
			result_ta.setRowSorter(sorter);
			PredictionGUI.sortByValue(sorter);
			resetTableColumnSize();
			Toolkit.getDefaultToolkit().beep();
			UIManager.put("OptionPane.messageDialogTitle", "Messege");
			UIManager.put("OptionPane.okButtonText", "OK");
			// pm.getNote() holds the last message sent through update().
			javax.swing.JOptionPane.showMessageDialog(jf, "Calclation is finished.\n" + pm.getNote() + "\n" + "Candidate structure: " + candidates.size());

			start.setEnabled(true);
			reset.setEnabled(true);
		} catch (Exception e) {
			pm.close();
			javax.swing.JOptionPane.showMessageDialog(jf, "ERROR: " + e);
			e.printStackTrace();
			start.setEnabled(true);
			reset.setEnabled(true);
		}
	}

	/**
	 * The constructor builds and shows the window, so main only creates the object.
	 */
	public static void main(String[] arg) throws Exception {
		new PredictionGUIGlycan();
	}
}
