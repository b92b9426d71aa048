/*
 * Builds one HTML page that holds both the search form and its results. It reads each request
 * parameter with its own fallback, then redraws the form with those values filled in or
 * preselected. It then configures a CompositionToolsMe with the mass, tolerance, mass mode,
 * adduct, allowed residues and, for the ceramide option, parsed ceramide tokens. It writes one
 * table row per returned composition. A row shows the mass after adding one "me" per hydroxy
 * group, its difference from the measured m/z, leftover residues, the ceramide, residue counts and
 * matching series names.
 */
package jp.ac.selvevik.is.infobio;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Composition Predictor servlet.
 */
public class CompositionServletMe extends HttpServlet {

    /**
     * 組成予測サーブレットが実行される。
     */
    public void service(HttpServletRequest req, HttpServletResponse res)
    throws ServletException, IOException {

        res.setContentType("text/html");
        PrintWriter out = res.getWriter();

        // Any exception thrown from here on is caught at the end and printed as one error line.
        // The closing table tag, footer, link and script after this block are still written.
        try {

            // パラメータ
            double mass_a;
            double tolerance;
            boolean monoavg;
            boolean present_pen;
            boolean present_dhex;
            boolean present_hex;
            boolean present_hexnac;

            // 入力された値を変数に格納
            try {
                mass_a = Double.parseDouble(req.getParameter("mass_a"));
                // A value above 3000 is not rejected but replaced by 0, so the form shows 0 and
                // the search starts from a measured mass of 0.
                if (mass_a > 3000) mass_a = 0;
            } catch (Exception e) {
                // This also covers a missing parameter, because parseDouble(null) throws and lands
                // in this catch.
                mass_a = 1746.0641;
            }
            try {
                tolerance = Double.parseDouble(req.getParameter("tolerance"));
            } catch (Exception e) {
                // The tolerance is in Da and is used by the search as a strict bound: a hit needs
                // |measured - calculated| < tolerance.
                tolerance = 1;
            }

            Composition known_cp;
            try {
                String temp = req.getParameter("known_cp");
                // The text is tried first as a glycan structure and then as a plain composition
                // string. If both fail, for example when the parameter is absent, the start is a
                // single "hex".
                try {
                    known_cp = new Composition(new Glycan(temp));
                } catch (Exception ex) {
                    known_cp = new Composition(temp);
                }
            } catch (Exception e) {
                known_cp = new Composition("hex");
            }


            String adduct;
            try {
                adduct = req.getParameter("adduct");
                // Only null falls back to "na". An empty string is kept and selects the "No
                // adduct" option below.
                if (adduct == null) {
                    adduct = "na";
                }
            } catch (Exception e) {
                adduct = "na";
            }

            try {
                String temp = req.getParameter("monoavg");
                // A missing parameter throws on equals and also falls back to monoisotopic, as
                // does any value other than "avg".
                if (temp.equals("mono")) {
                    monoavg = true;
                } else if (temp.equals("avg")) {
                    monoavg = false;
                } else {
                    monoavg = true;
                }
            } catch (Exception e) {
                monoavg = true;
            }

            try {
                // The four flags share one try, so a single missing parameter resets all four to
                // the defaults (pen off, the other three on), even those that were sent.
                present_pen = req.getParameter("present_pen").equals("yes");
                present_dhex = req.getParameter("present_dhex").equals("yes");
                present_hex = req.getParameter("present_hex").equals("yes");
                present_hexnac = req.getParameter("present_hexnac").equals("yes");
            } catch (Exception e) {
                present_pen = false;
                present_dhex = true;
                present_hex = true;
                present_hexnac = true;
            }


            int select;
            try {
                // Only 0 (ceramide composition) and 2 (glycan only) have radio buttons. Another
                // number leaves both unchecked and skips ceramide parsing, but still fills the
                // Ceramide column.
                select = Integer.parseInt(req.getParameter("select"));
            } catch (Exception e) {
                select = 0;
            }
            
            String known_cer;
            try {
                // Lowercasing lets the token patterns below, which accept only lowercase d, t, c
                // and h, match input typed in capitals. A missing parameter throws here and takes
                // the default list.
                known_cer = req.getParameter("known_cer").toLowerCase();
                if (known_cer == null) {
                    known_cer = "d14-20:1, c12-26:0,\nt14-20:0, h12-26:0";
                }
            } catch (Exception e) {
                known_cer = "d14-20:1, c12-26:0,\nt14-20:0, h12-26:0";
            }

            // ロゴ
            out.println(
                    "<HTML><HEAD>"
                    + "<TITLE>Composition Predictor (permethylation ver)</TITLE>"
                    + "</HEAD>"
                    + "<BODY>");
            out.println("<FONT SIZE=+2>Composition Predictor</FONT>"
                    + " (permethylation ver)<BR><BR>");
            out.println("<FORM>");

            // 入力欄
            out.println("Measured <I>m/z</I> : <INPUT TYPE=text NAME=mass_a VALUE=" + mass_a + " SIZE=16>");
            out.println("Tolerance (Da): <INPUT TYPE=text NAME=tolerance VALUE=" + tolerance + " SIZE=4>");
            out.println("Adduct ion: <SELECT NAME=adduct>" + escapeHtml(adduct));
            // Each option is compared with the raw adduct value, so at most one is marked
            // SELECTED. An unknown value marks none.
            if (adduct.equals("na")) {
                out.println("<OPTION VALUE=na SELECTED>Na+");
            } else {
                out.println("<OPTION VALUE=na>Na+");
            }
            if (adduct.equals("h")) {
                out.println("<OPTION VALUE=h SELECTED>H+");
            } else {
                out.println("<OPTION VALUE=h>H+");
            }
            if (adduct.equals("li")) {
                out.println("<OPTION VALUE=li SELECTED>Li+");
            } else {
                out.println("<OPTION VALUE=li>Li+");
            }
            if (adduct.equals("k")) {
                out.println("<OPTION VALUE=k SELECTED>K+");
            } else {
                out.println("<OPTION VALUE=k>K+");
            }
            if (adduct.equals("h-")) {
                out.println("<OPTION VALUE=h- SELECTED>H-");
            } else {
                out.println("<OPTION VALUE=h->H-");
            }
            if (adduct.equals("")) {
                out.println("<OPTION VALUE='' SELECTED>No adduct (Molecular weight)");
            } else {
                out.println("<OPTION VALUE=''>No adduct (Molecular weight)");
            }
            out.println("</SELECT>");
            out.println("Mass mode: <SELECT NAME=monoavg>");
            if (monoavg) {
                out.println("<OPTION VALUE=mono SELECTED>Monoisotopic");
                out.println("<OPTION VALUE=avg>Average");
            } else {
                out.println("<OPTION VALUE=mono>Monoisotopic");
                out.println("<OPTION VALUE=avg SELECTED>Average");
            }
            out.println("</SELECT><BR>");
            // String.valueOf prints the composition's toString, so resubmitting the form feeds
            // that text back through the parsing above.
            out.println("Known composition: <INPUT TYPE=text NAME=known_cp VALUE='" + escapeHtml(String.valueOf(known_cp)) + "' SIZE=64><BR><BR>");

            out.println("Monosaccharide residues present<BR>");
            out.println("Pen: <SELECT NAME=present_pen>");
            if (present_pen) {
                out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
            } else {
                out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
            }
            out.println("</SELECT>");
            out.println("dHex: <SELECT NAME=present_dhex>");
            if (present_dhex) {
                out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
            } else {
                out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
            }
            out.println("</SELECT>");
            out.println("Hex: <SELECT NAME=present_hex>");
            if (present_hex) {
                out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
            } else {
                out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
            }
            out.println("</SELECT>");
            out.println("HexNAc: <SELECT NAME=present_hexnac>");
            if (present_hexnac) {
                out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
            } else {
                out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
            }
            out.println("</SELECT>");
            out.println("<BR><BR>");

            if (select == 0) {
                out.println("<INPUT TYPE=radio NAME=select VALUE=0 CHECKED>Ceramide composition: ");
            } else {
                out.println("<INPUT TYPE=radio NAME=select VALUE=0>Ceramide composition: ");
            }
            out.println("<TEXTAREA NAME=known_cer ROWS=4 COLS=36>" + escapeHtml(known_cer) + "</TEXTAREA><BR>");
            if (select == 2) {
                out.println("<INPUT TYPE=radio NAME=select VALUE=2 CHECKED>Glycan only<BR>");
            } else {
                out.println("<INPUT TYPE=radio NAME=select VALUE=2>Glycan only<BR>");
            }
            out.println("<INPUT TYPE=submit>");

            out.println("</FORM>");

            // 警告
            if(mass_a > 1700) {
                out.println( "<FONT color=red>Confirm measured <I>m/z</I> is monoisotopic mass.</FONT><BR><BR>");
            }

            // 解析結果表示
            out.println("<B>Predicted Compositions</B><BR>"
                    + "<TABLE border=1>");
            out.print("<TR>");
            out.print("<TH>Permethylated <I>m/z</I></TH>");
            out.print("<TH>+-</TH>");
            out.print("<TH>Modif</TH>");

            // セラミドカラム
            out.print("<TH>Ceramide</TH>");

            if(present_pen || known_cp.contains("pen")) out.print("<TH>Pen</TH>");
            if(present_dhex || known_cp.contains("dhex")) out.print("<TH>dHex</TH>");
            if(present_hex || known_cp.contains("hex")) out.print("<TH>Hex</TH>");
            if(present_hexnac || known_cp.contains("hexnac")) out.print("<TH>HexNAc</TH>");

            out.print("<TH>Total</TH>");
            out.print("<TD>Possible series</TD>");
            out.println("</TR>");

            // 計算
            CompositionToolsMe ctm = new CompositionToolsMe();
            // All settings must be in place before getComposition is called. The ceramide lists
            // are set only for option 0.
            ctm.setComposition(known_cp);
            ctm.setMsTolerance(tolerance);
            ctm.setMass(mass_a);
            ctm.setMonoavg(monoavg);
            ctm.setAdduct(adduct);
            ctm.setMax("pen", present_pen);
            ctm.setMax("dhex", present_dhex);
            ctm.setMax("hex", present_hex);
            ctm.setMax("hexnac", present_hexnac);

            if (select == 0) {
                List<String> cerList = new ArrayList<String>();
                List<String> lcbList = new ArrayList<String>();
                List<String> faList = new ArrayList<String>();
                // Splits on any character that is not a word character, colon or hyphen. So
                // "d14-20:1, c12-26:0" gives "d14-20:1", "" and "c12-26:0", and the empty token
                // matches no pattern and is dropped.
                for (String str : known_cer.split("[^\\w:-]")) {
                    // Tokens are sorted by prefix. [dt][ch], as in "dc34:1", is a whole ceramide;
                    // d or t alone, as in "d14-20:1", is a long-chain base; c or h alone, as in
                    // "c12-26:0", is a fatty acid. Each pattern allows one unsaturation digit or a
                    // digit range.
                    if (str.matches("^[dt][ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
                        cerList.add(str);
                    } else if (str.matches("^[dt][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
                        lcbList.add(str);
                    } else if (str.matches("^[ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
                        faList.add(str);
                    }
                }
                ctm.setCeramide(cerList);
                ctm.setLongChainBase(lcbList);
                ctm.setFattyAcid(faList);
            }

            for (Composition cp : ctm.getComposition()) {
                // Counts are taken from a copy converted by toHexose, so cp itself stays unchanged
                // for the mass and series checks below.
                Composition cp_hex = new Composition(cp);
                cp_hex.toHexose();

                int pen = Collections.frequency(cp_hex, "pen");
                int dhex = Collections.frequency(cp_hex, "dhex");
                int hex = Collections.frequency(cp_hex, "hex");
                int hexnac = Collections.frequency(cp_hex, "hexnac");
                int total = pen + dhex + hex + hexnac;

                // 質量計算
                Composition temp = new Composition(cp);
                int hydroxyNum = temp.countHydroxy();
                // Adds one "me" per hydroxy group, as CompositionToolsMe does when it matches, so
                // the printed mass is the permethylated mass the search compared.
                temp.addAll(new Composition("me*"+hydroxyNum));
                double massCalc = temp.getMass(monoavg, adduct);
                // The sign is kept: measured 1746.0641 against calculated 1746.0537 prints
                // +0.0104.
                double massDifference = mass_a - massCalc;                              

                Composition other = new Composition(cp_hex);
                // Every pen, dhex, hex and hexnac is removed, so only other residues are left for
                // the Modif column. The ceramide is removed too, except in glycan-only mode.
                other.removeAll(new Composition("pen, dhex, hex, hexnac"));
                if(select != 2) {
                    other.remove(other.getCeramide());
                }
                
                // ヒット組成を表に出力
                out.print("<TR>");
                // Both masses are shown with four decimals.
                out.print(String.format("<TD align=right>%.4f</TD>", massCalc));
                out.print(String.format("<TD align=right>%.4f</TD>", massDifference));
                if(other.size() > 0) {
                    out.print("<TD align=center>" + escapeHtml(other.toString()) + "</TD>");
                } else {
                    out.print("<TD align=center>-</TD>");
                }
                if(select != 2) {
                    out.print("<TD align=center>" + cp.getCeramide() + "</TD>");
                } else {
                    out.print("<TD align=center>-</TD>");
                }
                
                if(present_pen || known_cp.contains("pen")) out.print("<TD align=right>" + pen + "</TD>");
                if(present_dhex || known_cp.contains("dhex")) out.print("<TD align=right>" + dhex + "</TD>");
                if(present_hex || known_cp.contains("hex")) out.print("<TD align=right>" + hex + "</TD>");
                if(present_hexnac || known_cp.contains("hexnac")) out.print("<TD align=right>" + hexnac + "</TD>");

                out.print("<TD align=right>" + total + "</TD>");
                // The series checks have their own catch, so an exception there fills only this
                // cell with the exception text and the loop goes on.
                try {
                    StringBuilder sb = new StringBuilder();

                    if(cp.isGloboSeries()) {
                        sb.append("Globo, ");
                    }
                    if(cp.isLactoSeries()) {
                        sb.append("Lacto, ");
                    }
                    if(cp.isGanglioSeries()) {
                        sb.append("Ganglio, ");
                    }
                    if(cp.isLactoganglioSeries()) {
                        sb.append("Lactoganglio, ");
                    }
                    if(cp.isGalaSeries()) {
                        sb.append("Gala, ");
                    }
                    if(cp.isMucoSeries()) {
                        sb.append("Muco, ");
                    }
                    if(cp.isArthroSeries()) {
                        sb.append("Arthro, ");
                    }
                    if(cp.isMolluSeries()) {
                        sb.append("Mollu, ");
                    }
                    // Each name is appended with ", ", so the last two characters are cut: "Globo,
                    // Lacto, " becomes "Globo, Lacto".
                    if(sb.length() > 2) {
                        out.print("<TD>" + sb.substring(0, sb.length() - 2) + "</TD>");
                    } else {
                        out.print("<TD></TD>");
                    }
                } catch (Exception e) {
                    out.println("<TD>" + e + "</TD>");
                }

                out.println("</TR>");
            }
        } catch (Exception e) {
            // The error text is written wherever output stopped, possibly inside the open table.
            out.println("ERROR:" + e.getMessage());
        }

        // This runs whether or not the try finished, so the page is always closed.
        out.println("</TABLE><BR>");
        out.println("<Div Align=right><FONT color=gray>(c) Hanako Sample</FONT></Div><BR>");

        // リンク
        out.println("<A HREF=../>Back</A>");

        // アクセス解析
        out.println(
                "<script type=\"text/javascript\">\n"
                + "var gaJsHost = ((\"https:\" == document.location.protocol) ?"
                + " \"https://ssl.\" : \"http://www.\");\n"
                + "document.write(unescape(\"%3Cscript src='\" "
                + "+ gaJsHost + \"google-analytics.com/ga.js' type='text/javascript'%3E"
                + "%3C/script%3E\"));\n"
                + "</script>\n"
                + "<script type=\"text/javascript\">\n"
                + "try {\n"
                + "var pageTracker = _gat._getTracker(\"UA-0000000-0\");\n"
                + "pageTracker._trackPageview();\n"
                + "} catch(err) {}</script>");
        out.println("</BODY></HTML>");

    }

    // 入力値をHTMLに埋め込む際の特殊文字をエスケープする
    private static String escapeHtml(String s) {
        // The ampersand must be replaced first. Otherwise the "&" in the entities added by the
        // later replacements would be escaped again. The argument must not be null.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
