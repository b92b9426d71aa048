/*
 * Swing front end for glycosphingolipid structure prediction from permethylated fragment data. It
 * extends PredictionGUI and replaces the input panel, the parameter panel and the run step.
 * getExperimentalConditionJPanel sets default choices and builds the field grid that run() later
 * reads. run() parses the fragment text, precursor masses, tolerances, adduct, known structure,
 * monosaccharide switches, ceramide tokens and scoring formula into a PredictionMe, which reports
 * progress to this object as an observer. Up to 50 ranked candidates go into the shared result
 * table, and on success or failure the start and reset buttons are enabled again.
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

// 入出力画面の提供
public class PredictionGUIMe extends PredictionGUI{
	/**
	 * Permethylated precursor mass field, created only when getExperimentalConditionJPanel runs;
	 * until then it is null, and run() only logs its message for it.
	 */
	JTextField precursorme_mass_tf;
	
	PredictionGUIMe() throws Exception{
		super();
		// Set after super() so this title replaces any title the superclass gave jf.
		jf.setTitle("Structure Predictor (permethylated glycosphingolipid ver)");
	}
	
	/* 実験データの入力パネル 提供 
	 * 一覧パネルのレイアウト等もこのクラスで決定
	 */
	protected JPanel getInputJPanel(){
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		panel.add(new JLabel("Fragment mass (permethylated):"), BorderLayout.NORTH);
		// Pre-filled example fragment list, one mass per line; run() treats any character other
		// than a digit or a dot as a separator.
		query_ta = new JTextArea(
				"111.2\n154.3\n196.6\n222.4\n228.4\n245.5\n260.3\n268.4\n282.5\n416.8\n432.9" +
				"\n449.7\n513.6\n527.5\n545.4\n694.1\n772.7\n792.9\n947.1\n968.1\n977.6" +
				"\n997.1\n1012.4\n1065.7\n1166.8\n1183.4\n1198.9\n1242.7\n1258.2\n1746.3\n1760.8"
		);
		panel.add(new JScrollPane(query_ta), BorderLayout.CENTER);
		return panel;
	}
	
	/* parameter設定パネルを提供 */
	protected JPanel getExperimentalConditionJPanel(){
		JPanel panel = new JPanel();
	
		// These defaults are applied each time the panel is built, replacing the current
		// selections; run() maps the TFIDF choice to Candidate.TFIDF_SCORING.
		pen_cb.setSelectedItem("No"); // 一部のParameterにデフォルト値を設定
		dhex_cb.setSelectedItem("Yes");
		hex_cb.setSelectedItem("Yes");
		hexnac_cb.setSelectedItem("Yes");
		penme_cb.setSelectedItem("No");
		dhexme_cb.setSelectedItem("No");
		hexme_cb.setSelectedItem("No");
		hexnacme_cb.setSelectedItem("No");
		formula_cb.setSelectedItem("TFIDF");
		
		// Thirteen rows match the thirteen label and field pairs added below, so adding a
		// parameter means raising the row count.
		panel.setLayout(new GridLayout(13, 2));
		panel.add(new JLabel("Fragment tolerance: "));
		panel.add(psd_tolerance_tf);
		panel.add(new JLabel("Intact mass (optional): "));
		precursor_mass_tf = new JTextField("1493.6327");
		panel.add(precursor_mass_tf);
		panel.add(new JLabel("Permethylated mass: "));
		precursorme_mass_tf = new JTextField("1746.0816");
		panel.add(precursorme_mass_tf);
		panel.add(new JLabel("Precursor tolerance: "));
		panel.add(precursor_tolerance_tf);
		panel.add(new JLabel("Adduct ion: "));
		panel.add(adduct_cb);
		panel.add(new JLabel("Pen: "));
		panel.add(pen_cb);
		panel.add(new JLabel("dHex: "));
		panel.add(dhex_cb);
		panel.add(new JLabel("Hex: "));
		panel.add(hex_cb);
		panel.add(new JLabel("HexNAc: "));
		panel.add(hexnac_cb);
		panel.add(new JLabel("PenMe: "));
		panel.add(penme_cb);
		panel.add(new JLabel("dHexMe: "));
		panel.add(dhexme_cb);
		panel.add(new JLabel("HexMe: "));
		panel.add(hexme_cb);
		panel.add(new JLabel("HexNAcMe: "));
		panel.add(hexnacme_cb);
		
		
		return panel;
	}
	public void run(){
		System.out.println("PredictionMe mode...");
		try{
			/* モジュールに対してparameterを設定するここから */
			PredictionMe pme = new PredictionMe(); // 構造予測を行うクラス
			// Registered before any computation so that PredictionMe's progress notifications
			// reach this object.
			pme.addObserver(this); // 経路を表示させる為にobserverとして登録
			
			// 実験データのparameter設定
			String[] masses = query_ta.getText().split("[^\\.\\d]");
			List<Double> mass_list = new ArrayList<Double>();
			for(String mass : masses){
				try{
					mass_list.add(Double.parseDouble(mass));
				}catch(Exception e){
					System.err.println(e);
				}
			}
			// Copies the boxed list into the primitive array that setFragments takes, in the order
			// the masses were typed.
			double[] fragments = new double[mass_list.size()];
			int cnt = 0;
			for(double d : mass_list){
				fragments[cnt] = d;
				cnt++;
			}
			pme.setFragments(fragments);
			// Both precursor masses are optional: a blank or invalid entry is only logged and its
			// setter is skipped. A bad tolerance below aborts the whole run.
			try{
				pme.setPrecursorMass(Double.parseDouble(precursor_mass_tf.getText()));
			}catch(Exception e){
				System.err.println("Precursor mass is null.");
			}
			try{
				pme.setPrecursorMeMass(Double.parseDouble(precursorme_mass_tf.getText()));
			}catch(Exception e){
				System.err.println("Precursor mass of permethylated glycosphingolipid is null.");
			}
			try{
				pme.setMsTolerance(Double.parseDouble(precursor_tolerance_tf.getText()));
			}catch(Exception e){
				throw new Exception("'Precursor tolerance' contains error.\n" + e);
			}
			try{
				pme.setPsdTolerance(Double.parseDouble(psd_tolerance_tf.getText()));
			}catch(Exception e){
				throw new Exception("'PSD tolerance' contains error.\n" + e);
			}
			try{
				String adduct_str = (String)adduct_cb.getSelectedItem();
				// adduct is a superclass field and keeps this code after the run, because the
				// table's mass column reuses it; "No adduct" maps to an empty code.
				if (adduct_str.equals("Na+")) adduct = "na";
				else if (adduct_str.equals("H+")) adduct = "h";
				else if (adduct_str.equals("Li+")) adduct = "li";
				else if (adduct_str.equals("K+")) adduct = "k";
				else if (adduct_str.equals("H-")) adduct = "h-";
				else if (adduct_str.equals("No adduct")) adduct = "";
				else throw new Exception(adduct_str + " is unknown adduct ion.");
				pme.setAdduct(adduct);
			}catch(Exception e){
				throw new Exception("'Adduct ion' contains error.\n" + e);
			}
			// The structure is tried as LINUCS first, then in normal format. Both errors are
			// reported only if neither parses.
			try{
				pme.setGlycan(new Glycan(known_gc_tf.getText())); // LINUCSで入力されているかチェック
			}catch(Exception e){
				try{
					pme.setGlycan(new GlycanTools().readNormalFormat(known_gc_tf.getText())); // toNormalFormat()で入力されているかチェック
				}catch(Exception e2){
					throw new Exception("'Known structure' contains error.\n" + e + e2);
				}
			}
			try{
				// A switch is passed as true only when its combo shows exactly "Yes"; any other
				// value counts as false.
				pme.setMax("pen", ((String)pen_cb.getSelectedItem()).equals("Yes"));
				pme.setMax("dhex", ((String)dhex_cb.getSelectedItem()).equals("Yes"));
				pme.setMax("hex", ((String)hex_cb.getSelectedItem()).equals("Yes"));
				pme.setMax("hexnac", ((String)hexnac_cb.getSelectedItem()).equals("Yes"));
				pme.setMax("penme", ((String)penme_cb.getSelectedItem()).equals("Yes"));
				pme.setMax("dhexme", ((String)dhexme_cb.getSelectedItem()).equals("Yes"));
				pme.setMax("hexme", ((String)hexme_cb.getSelectedItem()).equals("Yes"));
				pme.setMax("hexnacme", ((String)hexnacme_cb.getSelectedItem()).equals("Yes"));
			}catch(Exception e){
				throw new Exception("'max' contains error.\n" + e);
			}
			try{ // Ceramide・LCB・FAの入力を分離して登録
				List<String> cer = new ArrayList<String>();
				List<String> lcb = new ArrayList<String>();
				List<String> fa = new ArrayList<String>();
				// Tokens are split on anything except word characters, colon and hyphen. "d18:1"
				// goes to the LCB list, "c24:0" to the fatty acids, and a token with both prefix
				// letters, such as "dc18:1", goes to ceramides. A token matching no pattern,
				// including one with two digits after the colon, is dropped without a message.
				for(String i : ceramide_tf.getText().split("[^\\w:-]")){
					if(i.matches("^[dt][ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) cer.add(i); // Ceramideの種類を判定
					else if(i.matches("^[dt][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) lcb.add(i); // lcbを判定
					else if(i.matches("^[ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) fa.add(i); // FAを判定
					
				}
				pme.setCeramide(cer);
				pme.setLongChainBase(lcb);
				pme.setFattyAcid(fa);
			}catch(Exception e){
				throw new Exception("'Ceramide' contains error.\n" + e);
			}
			try{
				String formula_str = (String)formula_cb.getSelectedItem();
				if (formula_str.equals("POSITIVE")) pme.setScoringFormula(Candidate.POSITIVE_SCORING);
				else if (formula_str.equals("TFIDF")) pme.setScoringFormula(Candidate.TFIDF_SCORING);
				else if (formula_str.equals("PENALTY01")) pme.setScoringFormula(Candidate.PENALTY01_SCORING);
				else if (formula_str.equals("PENALTY001")) pme.setScoringFormula(Candidate.PENALTY001_SCORING);
				else if (formula_str.equals("PMF")) pme.setScoringFormula(Candidate.PMF_SCORING);
				else if (formula_str.equals("GEOMETRICAVG")) pme.setScoringFormula(Candidate.GEOMETRICAVG_SCORING);
				else throw new Exception(formula_str + " is unknown adduct ion.");
			}catch(Exception e){
				throw new Exception("'Scoring' contains error.\n" + e);
			}
			try{
				// Fixed at 1 rather than read from any field.
				pme.setWindowSize(1); // ウィンドウサイズを1に固定
			}catch(Exception e){
				throw new Exception("'Window size' contains error.\n" + e);
			}
			/* モジュールに対してparameterを設定終了 */
			
			/* 計算ここから */
			List<? extends Candidate> candidates = pme.getPrediction();
			/* 計算終了 */
			
			/* 結果パネルに対しparameterを設定 */
			Iterator<? extends Candidate> iterator = candidates.iterator();
			// title supplies the column headers, and each row built below fills exactly four of
			// them.
			DefaultTableModel model = new DefaultTableModel(title, 0);
			
			// Only the first 50 candidates, in the order PredictionMe returns them, reach the
			// table; the dialog still reports the full count.
			int limit = 50;
			for(int j=0; j<limit && iterator.hasNext(); j++){
				Candidate c = iterator.next();
				String[] s = new String[4];
				s[0] = String.format("%.4f", c.getScore());
				try{
					// The casts require PredictionMe to return CandidateMe objects. If
					// normal-format conversion fails, the glycan's toString form is shown instead.
					s[1] = ((CandidateMe)c).getIntactGlycan().toNormalFormat();
				}catch (Exception e){
					s[1] = ((CandidateMe)c).getIntactGlycan().toString();
				}
				s[2] = String.format("%.4f", c.getOccupancy());
				// The mass is computed with the superclass's monoavg setting and the adduct code
				// chosen above.
				s[3] = String.format("%.4f", ((CandidateMe)c).getIntactGlycan().getMass(monoavg, adduct));
				model.addRow(s);
			}
			
			result_ta.setModel(model);
			// The sorter is attached after the model is filled, and sortByValue is then applied to
			// it.
			TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(model);
			result_ta.setRowSorter(sorter);
			sortByValue(sorter);
			super.resetTableColumnSize();
			/* 結果パネルに対してparameterを設定 */

			Toolkit.getDefaultToolkit().beep();
			// These UIManager keys change the title and OK label of every later JOptionPane
			// dialog, not just this one.
			UIManager.put("OptionPane.messageDialogTitle", "Messege");
			UIManager.put("OptionPane.okButtonText", "OK");
			JOptionPane.showMessageDialog(jf, "Calclation is finished.\n" + pm.getNote() + "\n" + "Candidate structure: " + candidates.size());
			
			/* 計算中は禁止しておいた一部のボタンを利用可能にする */
			start.setEnabled(true);
			reset.setEnabled(true);
		}catch(Exception e){
			// On any failure the monitor closes and the buttons are re-enabled so the user can start
			// again.
			pm.close();
			// Shows the exception's toString, so the wrapped messages above appear with the
			// failing field's name first.
			JOptionPane.showMessageDialog(jf, "ERROR: " + e);
			e.printStackTrace();
			start.setEnabled(true);
			reset.setEnabled(true);
		}
	}
	/**
	 * Starts the permethylated-mode GUI by constructing it.
	 */
	public static void main(String[] argv) throws Exception{
		new PredictionGUIMe();
	}
}
