/*
 * Builds a Swing window where a user enters fragment peak masses, precursor settings, allowed
 * sugar units, a known glycan chain and ceramide parts, then runs a glycan structure prediction
 * and lists the ranked candidates. Pressing Start clears the table, disables both buttons, opens a
 * ProgressMonitor and starts a worker thread that runs run(). run() copies every form field into a
 * new Prediction and registers this object as its observer. update() feeds the Prediction's
 * progress into that shared monitor and uses it to cancel. run() then fills a fresh table model
 * with the top 50 candidates and re-enables the buttons.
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class PredictionGUI implements Observer, ActionListener, Runnable {

  /**
   * Adduct code passed to Prediction.setAdduct and reused by run() for the m/z column; the default
   * "na" matches the Na+ entry selected first in adduct_cb.
   */
  String adduct = "na";

  /**
   * Passed unchanged as the first argument of Candidate.getMass when run() formats the m/z column;
   * nothing in this class changes it.
   */
  boolean monoavg = true;

  JFrame jf = new JFrame("Structure Predictor");

  /**
   * Sample peak list; run() accepts any characters other than digits and dots as separators, so
   * newline-separated values like these each become one fragment mass.
   */
  JTextArea query_ta = new JTextArea(
      "226.6\n346.4\n364.8\n429.3\n447.5\n590.5\n632.3\n722.2\n736.7\n793.6\n811.1\n884.5\n899.7\n956.5\n974.0\n1087.9\n1103.2\n1493.8\n1508.2");

  JTextField precursor_mass_tf = new JTextField("1493.6327");

  JTextField precursor_tolerance_tf = new JTextField("0.5");

  JTextField psd_tolerance_tf = new JTextField("1.0");

  JTextField known_gc_tf = new JTextField("Hex");

  JComboBox adduct_cb = new JComboBox(
      new String[]{"Na+", "H+", "Li+", "K+", "H-", "No adduct"});

  JComboBox pen_cb = new JComboBox(new String[]{"Yes", "No"});

  JComboBox dhex_cb = new JComboBox(new String[]{"Yes", "No"});

  JComboBox hex_cb = new JComboBox(new String[]{"Yes", "No"});

  JComboBox hexnac_cb = new JComboBox(new String[]{"Yes", "No"});

  JComboBox penme_cb = new JComboBox(new String[]{"Yes", "No"});

  JComboBox dhexme_cb = new JComboBox(new String[]{"Yes", "No"});

  JComboBox hexme_cb = new JComboBox(new String[]{"Yes", "No"});

  JComboBox hexnacme_cb = new JComboBox(new String[]{"Yes", "No"});

  JTextArea ceramide_tf = new JTextArea(
      "d14-20:1, c14-24:0,\nt14-20:0, h14-24:0");

  JComboBox formula_cb = new JComboBox(new String[]{"POSITIVE",
      "TFIDF", "PENALTY01", "PENALTY001", "PMF", "GEOMETRICAVG"});

  JButton start = new JButton("Start search");

  JButton reset = new JButton("Reset form");

  String[] title = {"Score", "Candidate structure", "Occupancy",
      "m/z"};

  /**
   * Initial, empty model; run() replaces it with a new model on every search, so code that needs
   * the live rows must read result_ta.getModel() rather than this field.
   */
  DefaultTableModel tm = new DefaultTableModel(title, 0);

  JTable result_ta = new JTable(tm);

  /**
   * Created by actionPerformed before the worker thread starts; update() and run() both use it, so
   * a Prediction must not report progress before Start has been pressed.
   */
  ProgressMonitor pm;

  protected JPanel getInputJPanel() {
    JPanel p = new JPanel();
    p.setLayout(new BorderLayout());
    p.add(new JLabel("Fragment mass:"), BorderLayout.NORTH);
    p.add(new JScrollPane(query_ta), BorderLayout.CENTER);
    return p;
  }

  /**
   * Each call resets every Yes/No selector and the scoring choice to these defaults before adding
   * them to the grid, so the panel must be built only once or user choices are lost.
   */
  protected JPanel getExperimentalConditionJPanel() {
    JPanel p = new JPanel();
    pen_cb.setSelectedItem("No");
    dhex_cb.setSelectedItem("Yes");
    hex_cb.setSelectedItem("Yes");
    hexnac_cb.setSelectedItem("Yes");
    penme_cb.setSelectedItem("No");
    dhexme_cb.setSelectedItem("No");
    hexme_cb.setSelectedItem("No");
    hexnacme_cb.setSelectedItem("No");
    formula_cb.setSelectedItem("TFIDF");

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
    // series
    GridBagConstraints con1 = new GridBagConstraints();
    con1.gridx = 0;
    con1.gridy = 0;
    con1.anchor = GridBagConstraints.WEST;
    p.add(new JLabel("Series: "), con1);
    GridBagConstraints con2 = new GridBagConstraints();
    con2.gridx = 1;
    con2.gridy = 0;
    con2.fill = GridBagConstraints.HORIZONTAL;
    con2.weightx = 1.0;
    final JComboBox series_cb = new JComboBox(new String[]{"",
        "Globo/Isoglobo", "Lacto/Neolacto", "Ganglio/Isoganglio",
        "Lactoganglio", "Gala", "Muco", "Arthro", "Mollu"});
    // Fills the Known field with the core chain for the chosen series; the blank entry clears it,
    // and an unrecognised entry is logged and also clears it.
    series_cb.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        String seltxt = (String) series_cb.getSelectedItem();
        if (seltxt.equals("")) {
          known_gc_tf.setText("");
        } else if (seltxt.equals("Globo/Isoglobo"))
          known_gc_tf.setText("Glc-Gal-Gal-GalNAc");
        else if (seltxt.equals("Lacto/Neolacto"))
          known_gc_tf.setText("Glc-Gal-GlcNAc-Gal");
        else if (seltxt.equals("Ganglio/Isoganglio"))
          known_gc_tf.setText("Glc-Gal-GalNAc-Gal");
        else if (seltxt.equals("Lactoganglio"))
          known_gc_tf.setText("Glc-Gal(-GlcNAc)-GalNAc");
        else if (seltxt.equals("Gala"))
          known_gc_tf.setText("Gal-Gal");
        else if (seltxt.equals("Muco"))
          known_gc_tf.setText("Glc-Gal-Gal-Gal");
        else if (seltxt.equals("Arthro"))
          known_gc_tf.setText("Glc-Man-GlcNAc-GalNAc");
        else if (seltxt.equals("Mollu"))
          known_gc_tf.setText("Glc-Man-Man-GlcNAc");
        else {
          System.err.println("unknown glycolipd series:" + seltxt);
          known_gc_tf.setText("");
        }
      }
    });
    p.add(series_cb, con2);

    // structure
    GridBagConstraints con3 = new GridBagConstraints();
    con3.gridx = 0;
    con3.gridy = 1;
    con3.anchor = GridBagConstraints.WEST;
    p.add(new JLabel("Known: "), con3);
    GridBagConstraints con4 = new GridBagConstraints();
    con4.gridx = 1;
    con4.gridy = 1;
    con4.fill = GridBagConstraints.HORIZONTAL;
    con4.weightx = 1.0;
    p.add(known_gc_tf, con4);

    // ceramide structure
    GridBagConstraints con5 = new GridBagConstraints();
    con5.gridx = 0;
    con5.gridy = 2;
    con5.anchor = GridBagConstraints.WEST;
    p.add(new JLabel("Ceramide: "), con5);
    GridBagConstraints con6 = new GridBagConstraints();
    con6.gridx = 1;
    con6.gridy = 2;
    con6.fill = GridBagConstraints.BOTH;
    con6.weightx = 1.0;
    p.add(new JScrollPane(ceramide_tf), con6);
    return p;
  }

  /**
   * Calling this also registers this object as listener on start and reset, so building the panel
   * twice would make a single click start two searches.
   */
  protected JPanel getComputationalConditionJPanel() {
    // 著作表示ラベルの文字列
    byte[] b = {(byte) 40, (byte) 99, (byte) 41, (byte) 32,
        (byte) 65, (byte) 108, (byte) 101, (byte) 120, (byte) 32,
        (byte) 83, (byte) 97, (byte) 109, (byte) 112, (byte) 108,
        (byte) 101};
    JPanel p = new JPanel();
    p.setLayout(new GridLayout(1, 2));
    p.add(new JLabel("Scoring: "));
    p.add(formula_cb);
    JPanel p2 = new JPanel();
    p2.setLayout(new GridLayout(1, 2));
    start.addActionListener(this);
    reset.addActionListener(this);
    // Label text is built from the byte array using the platform default charset and shown
    // centered in gray to the left of the buttons.
    JLabel l = new JLabel(new String(b));
    l.setHorizontalAlignment(JLabel.CENTER);
    l.setForeground(Color.gray);
    p2.add(l);
    p2.add(start);
    p2.add(reset);
    JPanel p3 = new JPanel();
    p3.setLayout(new BorderLayout());
    p3.add(p, BorderLayout.NORTH);
    p3.add(p2, BorderLayout.SOUTH);
    return p3;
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
    resetTableColumnSize();
    JScrollPane sp = new JScrollPane(result_ta);
    // Only the right button (BUTTON3) does anything: it sends the result table to JTable.print(),
    // and any print failure is only written to standard output.
    sp.addMouseListener(new MouseListener() {
      public void mouseExited(MouseEvent e) {
      }

      public void mouseEntered(MouseEvent e) {
      }

      public void mousePressed(MouseEvent e) {
      }

      public void mouseReleased(MouseEvent e) {
      }

      public void mouseClicked(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
          try {
            result_ta.print();
          } catch (Exception ex) {
            System.out.println("Cannot print: " + ex);
          }
        }
      }
    });
    p.add(new JLabel("Result:"), BorderLayout.NORTH);
    p.add(sp, BorderLayout.CENTER);
    return p;
  }

  /**
   * Fixes Score and Occupancy at 70 pixels and m/z at 80, right-aligned, so the structure column
   * takes the remaining width. setModel rebuilds the columns and drops these settings, which is
   * why run() calls this again after replacing the model.
   */
  protected void resetTableColumnSize() {
    DefaultTableCellRenderer render = new DefaultTableCellRenderer();
    render.setHorizontalAlignment(SwingConstants.RIGHT);
    TableColumn column = result_ta.getColumnModel().getColumn(0);
    column.setMinWidth(70);
    column.setMaxWidth(70);
    column.setCellRenderer(render);
    column = result_ta.getColumnModel().getColumn(2);
    column.setMinWidth(70);
    column.setMaxWidth(70);
    column.setCellRenderer(render);
    column = result_ta.getColumnModel().getColumn(3);
    column.setMinWidth(80);
    column.setMaxWidth(80);
    column.setCellRenderer(render);
  }

  /**
   * The Score, Occupancy and m/z cells hold numbers formatted as text; the sorter orders them by
   * value.
   */
  static void sortByValue(TableRowSorter<?> sorter) {
    // Cells are strings, so plain string order would put "10.0000" before "9.0000"; parsing each
    // cell as a double sorts 9.0 before 10.0.
    Comparator<String> byValue = Comparator.comparingDouble(Double::parseDouble);
    for (int column : new int[] {0, 2, 3}) {
      sorter.setComparator(column, byValue);
    }
  }

  /**
   * Lays the form out with the peak input and all conditions on the west and the result table in
   * the centre. It then tries a tray icon and the Windows look and feel, and each failure is only
   * logged so the window still opens.
   */
  public PredictionGUI() throws Exception {
    jf.setLayout(new BorderLayout());
    JPanel pre = new JPanel();
    pre.setLayout(new BorderLayout());
    pre.add(getInputJPanel(), BorderLayout.CENTER);
    pre.add(getConditionJPanel(), BorderLayout.SOUTH);
    jf.getContentPane().add(pre, BorderLayout.WEST);
    jf.getContentPane().add(getOutputJPanel(), BorderLayout.CENTER);

    // システムトレイの設定
    try {
      SystemTray tray = SystemTray.getSystemTray();
      // Any failure here, including the cast or a missing icon, an unsupported tray or the add
      // call, lands in the catch below and only loses the tray shortcut.
      ImageIcon icon = (ImageIcon) UIManager
          .getIcon("FileView.computerIcon");
      final TrayIcon trayIcon = new TrayIcon(icon.getImage());
      // The tray icon's action toggles the window: it hides a showing frame and shows and raises a
      // hidden one.
      trayIcon.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (jf.isShowing()) {
            jf.setVisible(false);
          } else {
            jf.setVisible(true);
            jf.toFront();
          }
        }
      });
      tray.add(trayIcon);
    } catch (Exception e) {
      System.err.println("Cannot use SystemTray: " + e);
    }

    // ルックアンドフィールの設定
    try {
      UIManager
          .setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
      // The look and feel is set after all components exist, so the tree must be restyled
      // explicitly or the widgets keep the old look.
      SwingUtilities.updateComponentTreeUI(jf);
    } catch (Exception e) {
      System.err
          .println("Cannot use WindowsLookAndFeel: " + e);
    }

    // ウィンドウの設定
    jf.setSize(900, 700);
    jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    jf.setVisible(true);
  }

  /**
   * Start and reset are the only sources handled; events from any other source are ignored.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == start) {
      // 結果表をリセット
      DefaultTableModel tm = (DefaultTableModel) result_ta
          .getModel();
      tm.setRowCount(0);
      // Both buttons stay disabled until run() finishes or fails, which prevents a second search
      // from sharing the same ProgressMonitor and table.
      start.setEnabled(false);
      reset.setEnabled(false);
      try {
        UIManager.put("ProgressMonitor.progressText",
            "Progress Monitor");
        UIManager.put("OptionPane.cancelButtonText", "Cancel");
      } catch (Exception ex) {
        System.err.println("ProgressMonitor connot edit: " + ex);
      }
      pm = new ProgressMonitor(jf, "Calculating...",
          "Creating candidate compositions from precursor and fragment mass.",
          0, 100);
      // Zero delays make the monitor pop up at once instead of waiting to judge how long the task
      // will take.
      pm.setMillisToDecideToPopup(0);
      pm.setMillisToPopup(0);
      pm.setProgress(0);
      // The prediction runs off the event thread so the window keeps repainting and the monitor's
      // Cancel button can be clicked.
      Thread th = new Thread(this);
      th.start();
    }
    // リセットボタンが押されたとき
    else if (e.getSource() == reset) {
      // Reset clears only the peak list and the table rows; every other field keeps its value.
      query_ta.setText("");
      DefaultTableModel tm = (DefaultTableModel) result_ta
          .getModel();
      tm.setRowCount(0);
    }
  }

  /**
   * Called by the observed Prediction with a status message as arg. It copies the Prediction's
   * percent and message into the monitor and logs heap use in megabytes, e.g. 52428800 used bytes
   * prints as "50.0/".
   */
  public void update(Observable o, Object arg) {
    if (o instanceof Prediction) {
      Prediction p = (Prediction) o;
      pm.setProgress(p.percent);
      pm.setNote(arg.toString());
      StringBuilder mb = new StringBuilder(32);
      MemoryMXBean memoryBean = ManagementFactory
          .getMemoryMXBean();
      MemoryUsage memoryUsage = memoryBean.getHeapMemoryUsage();
      mb.append(" Memory: ");
      mb.append(String.format("%.1f/",
          memoryUsage.getUsed() / 1024.0 / 1024.0));
      mb.append(String.format("%.1fMB",
          memoryUsage.getMax() / 1024.0 / 1024.0));
      System.out.println(arg + " " + mb);
      // キャンセルされた場合
      if (pm.isCanceled()) {
        pm.close();
        p.flag = false;
      }
    } else {
      System.out.println("ERROR: unknown incetance of observerable class.");
    }
  }

  /**
   * Reads every form field, configures a Prediction and shows the top results. The precursor mass
   * is optional (0 means compositions come from the fragments); any other field error aborts the
   * search with a dialog, and both paths re-enable the buttons.
   */
  public void run() {
    try {
      Prediction p = new Prediction();
      p.addObserver(this);
      // ピーク情報取得＆入力チェック
      String[] peak = query_ta.getText().split("[^\\.\\d]");
      List<Double> peakList = new ArrayList<Double>();
      for (String pk : peak) {
        try {
          peakList.add(Double.parseDouble(pk));
        } catch (Exception e) {
          System.err.println(e);
        }
      }
      double[] moz = new double[peakList.size()];
      int i = 0;
      for (double mz : peakList) {
        moz[i] = mz;
        i++;
      }
      p.setFragments(moz);

      // プリカーサーマス
      try {
        // A blank or malformed precursor mass is only logged and the search continues without
        // calling setPrecursorMass.
        p.setPrecursorMass(Double.parseDouble(precursor_mass_tf
            .getText()));
      } catch (Exception e) {
        System.err.println("Precursor mass is null.");
      }

      // precursor許容度
      try {
        p.setMsTolerance(Double.parseDouble(precursor_tolerance_tf
            .getText()));
      } catch (Exception e) {
        throw new Exception("'Precursor tolerance' contains error.\n" + e);
      }

      // psd許容度
      try {
        p.setPsdTolerance(Double.parseDouble(psd_tolerance_tf
            .getText()));
      } catch (Exception e) {
        throw new Exception("'PSD tolerance' contains error.\n" + e);
      }

      // adduct ion
      try {
        String seltxt = (String) adduct_cb.getSelectedItem();
        if (seltxt.equals("Na+")) {
          adduct = "na";
        } else if (seltxt.equals("H+")) {
          adduct = "h";
        } else if (seltxt.equals("Li+")) {
          adduct = "li";
        } else if (seltxt.equals("K+")) {
          adduct = "k";
        } else if (seltxt.equals("H-")) {
          adduct = "h-";
        } else if (seltxt.equals("No adduct")) {
          adduct = "";
        } else {
          throw new Exception(seltxt + " is unknown adduct ion.");
        }
        p.setAdduct(adduct);
      } catch (Exception e) {
        throw new Exception("'Adduct ion' contains error.\n" + e);
      }

      // known structure
      try {
        // The Known text is first tried as a Glycan constructor argument and then with
        // GlycanTools.readNormalFormat; only if both throw does the search stop, with both
        // exceptions in the message.
        p
            .setGlycan(new Glycan(
                known_gc_tf.getText()));
      } catch (Exception e) {
        try {
          p.setGlycan(new GlycanTools()
              .readNormalFormat(known_gc_tf.getText()));
        } catch (Exception e2) {
          throw new Exception("'Known structure' contains error.\n" + e+e2);
        }
      }

      // 糖鎖の構成要素
      try {
        // Each selector passes true to setMax only when it reads exactly "Yes".
        p.setMax("pen", ((String) pen_cb.getSelectedItem())
            .equals("Yes"));
        p.setMax("dhex", ((String) dhex_cb.getSelectedItem())
            .equals("Yes"));
        p.setMax("hex", ((String) hex_cb.getSelectedItem())
            .equals("Yes"));
        p.setMax("hexnac", ((String) hexnac_cb
            .getSelectedItem()).equals("Yes"));
        p.setMax("penme", ((String) penme_cb.getSelectedItem())
            .equals("Yes"));
        p.setMax("dhexme", ((String) dhexme_cb.getSelectedItem())
            .equals("Yes"));
        p.setMax("hexme", ((String) hexme_cb.getSelectedItem())
            .equals("Yes"));
        p.setMax("hexnacme", ((String) hexnacme_cb
            .getSelectedItem()).equals("Yes"));
      } catch (Exception e) {
        throw new Exception("'max' contains error.\n" + e);
      }

      // ceramide
      try {
        List<String> ceramideList = new ArrayList<String>();
        List<String> lcbList = new ArrayList<String>();
        List<String> faList = new ArrayList<String>();
        // Tokens are split on anything other than word characters, colons and hyphens, then sorted
        // by prefix. d or t followed by c or h is a ceramide, d or t alone is a long-chain base,
        // and c or h alone is a fatty acid. With the default text, d14-20:1 and t14-20:0 become
        // bases, c14-24:0 and h14-24:0 become fatty acids, and the ceramide list stays empty.
        // Tokens that match none of the patterns, such as d18:10, whose unsaturation has two
        // digits, are dropped silently.
        for (String l : ceramide_tf.getText().split("[^\\w:-]")) {
          // Cer
          if (l.matches("^[dt][ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
            ceramideList.add(l);
          }
          // LCB
          else if (l.matches("^[dt][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
            lcbList.add(l);
          }
          // FA
          else if (l.matches("^[ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
            faList.add(l);
          }
        }
        p.setCeramide(ceramideList);
        p.setLongChainBase(lcbList);
        p.setFattyAcid(faList);
      } catch (Exception e) {
        throw new Exception("'Ceramide' contains error.\n" + e);
      }

      // score
      try {
        String seltxt = (String) formula_cb.getSelectedItem();
        if (seltxt.equals("POSITIVE")) {
          p.setScoringFormula(Candidate.POSITIVE_SCORING);
        } else if (seltxt.equals("TFIDF")) {
          p.setScoringFormula(Candidate.TFIDF_SCORING);
        } else if (seltxt.equals("PENALTY01")) {
          p.setScoringFormula(Candidate.PENALTY01_SCORING);
        } else if (seltxt.equals("PENALTY001")) {
          p.setScoringFormula(Candidate.PENALTY001_SCORING);
        } else if (seltxt.equals("PMF")) {
          p.setScoringFormula(Candidate.PMF_SCORING);
        } else if (seltxt.equals("GEOMETRICAVG")) {
          p.setScoringFormula(Candidate.GEOMETRICAVG_SCORING);
        } else {
          throw new Exception(seltxt + " is unknown adduct ion.");
        }
      } catch (Exception e) {
        throw new Exception("'Scoring' contains error.\n" + e);
      }

      // window size
      try {
        // The window size is fixed at 1; no form field sets it.
        p.setWindowSize(1);
      } catch (Exception e) {
        throw new Exception("'Window size' contains error.\n" + e);
      }

      // 計算実行
      final List<? extends Candidate> list = p.getPrediction();
      Iterator<? extends Candidate> it = list.iterator();
      int count = 0;
      DefaultTableModel tm = new DefaultTableModel(title, 0);
      // 上位50件まで表示
      while (it.hasNext() && count++ < 50) {
        Candidate c = it.next();
        String[] s = new String[4];
        s[0] = String.format("%.4f", c.getScore());
        try {
          // Falls back to the candidate's toString when conversion to normal format throws.
          s[1] = c.toNormalFormat();
        } catch (Exception e) {
          s[1] = c.toString();
        }
        s[2] = String.format("%.4f", c.getOccupancy());
        s[3] = String.format("%.4f", c.getMass(monoavg, adduct));
        tm.addRow(s);
      }
      result_ta.setModel(tm);
      // A new sorter is built because the model was replaced; its numeric comparators are
      // installed before the column widths are restored.
      TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(
          tm);
      result_ta.setRowSorter(sorter);
      sortByValue(sorter);
      resetTableColumnSize();

      // 終了通知
      Toolkit.getDefaultToolkit().beep();
      UIManager.put("OptionPane.messageDialogTitle",
          "Messege");
      UIManager.put("OptionPane.okButtonText", "OK");
      // The dialog repeats the last progress note and the total number of candidates, not just the
      // displayed rows.
      JOptionPane.showMessageDialog(jf,
          "Calclation is finished.\n" + pm.getNote() + "\n"
              + "Candidate structure: " + list.size());
      start.setEnabled(true);
      reset.setEnabled(true);
    } catch (Exception e) {
      UIManager.put("OptionPane.messageDialogTitle",
          "Messege");
      UIManager.put("OptionPane.okButtonText", "OK");
      // The error path closes the monitor itself, shows the exception text and re-enables both
      // buttons so the user can correct the form and search again.
      pm.close();
      JOptionPane.showMessageDialog(jf, "ERROR: " + e);
      e.printStackTrace();
      start.setEnabled(true);
      reset.setEnabled(true);
    }
  }

  public static void main(String[] args) throws Exception {
    new PredictionGUI();
  }
}
