/*
 * Renders a glycan composition predictor page: it reads the measured m/z, tolerance, adduct, mass
 * mode, known composition, allowed residues and ceramide text from request parameters, replacing
 * any missing or unreadable value with a default. It then writes a form refilled with those
 * values, so each submission redraws the same page. The parsed settings are handed to a
 * CompositionTools instance, and each composition it returns becomes one table row with calculated
 * m/z, difference, leftover modifications, ceramide, residue counts, permethylated m/z and
 * matching series names. The whole computation sits in one try block, so a failure prints an error
 * line while the table close, footer and analytics script are still written.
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

public class CompositionServlet extends HttpServlet {

	// Escapes user-supplied text before it is written into the page
	private static String escapeHtml(String text) {
		// A null argument yields the literal text "null", matching what String.valueOf gives the
		// callers that pass objects.
		if (text == null) {
			return "null";
		}
		// The ampersand must be replaced first; otherwise the entities made later get escaped
		// again, so "<" would end up as "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

/**
 * Handles every HTTP method alike. All parsing happens before any HTML is written, so the form and
 * the results use the same settings.
 */
public void service ( HttpServletRequest req, HttpServletResponse res )
			throws ServletException, IOException {

		res.setContentType( "text/html" );  
		PrintWriter out = res.getWriter();

		try {

			// Mass				
			double mass;
			try {
			// A missing or non-numeric value throws and falls to 1493.8. A parsed value above 3000
			// is replaced by 0 rather than rejected, so 3500 is echoed back in the form as 0.0.
			mass = Double.parseDouble( req.getParameter("mass_a") );
			if (mass > 3000 ) {
				mass = 0;
			}
			} catch (Exception e) {
				mass = 1493.8;
			}

			// Tolerance
			double tolerance;
			try {
			tolerance = Double.parseDouble( req.getParameter("tolerance") );
			} catch (Exception e) {
				tolerance = 1;
			}

			// Known composition
			Composition known_cps;
			try {
			// The text is first tried as a Glycan structure and, if that throws, as a plain
			// composition list. If the fallback also throws, a single hex is used.
			String known_cp = req.getParameter("known_cp");
			try {
				known_cps = new Composition(new Glycan(known_cp));
			} catch (Exception e) {
				known_cps = new Composition(known_cp);			
			}
			} catch (Exception e) {
				known_cps = new Composition("hex");
			}

			// Adduct form
			String adduct;
			try {
				adduct = req.getParameter("adduct");
				if (adduct == null) {
					adduct = "na";
				}
			} catch (Exception e) {
				adduct = "na";
			}
			
			// Monoisotopic or average mass 
			boolean monoavg;
			try {
				// A missing parameter throws on equals and the catch picks monoisotopic; any
				// unknown value also means monoisotopic.
				String tmp_monoavg = req.getParameter("monoavg");
				if (tmp_monoavg.equals("mono")) {
					monoavg = true;
				} else if (tmp_monoavg.equals("avg")) {
					monoavg = false;
				} else {
					monoavg = true;
				}
			} catch (Exception e) {
				monoavg = true;
			}
			
			// Residues present
			boolean max_pen, max_dhex, max_hex, max_hexnac;
			boolean max_penme, max_dhexme, max_hexme, max_hexnacme;
			try {
				// The eight flags are read as a group: if any single parameter is missing, equals
				// throws and all eight take the defaults below, so a partial form can't mix
				// submitted and default values.
				max_pen = req.getParameter("present_pen").equals("yes");
				max_dhex = req.getParameter("present_dhex").equals("yes");
				max_hex = req.getParameter("present_hex").equals("yes");
				max_hexnac = req.getParameter("present_hexnac").equals("yes");
				max_penme = req.getParameter("present_penme").equals("yes");
				max_dhexme = req.getParameter("present_dhexme").equals("yes");
				max_hexme = req.getParameter("present_hexme").equals("yes");
				max_hexnacme = req.getParameter("present_hexnacme").equals("yes");
			} catch (Exception e) {
				max_pen = false;
				max_dhex = true;
				max_hex = true;
				max_hexnac = true;
				max_penme = false;
				max_dhexme = false;
				max_hexme = false;
				max_hexnacme = false;
			}
			
			//Selector
			int select_ceramide;
			try {
				// 0 means a ceramide list is read from the text area and 2 means glycan only. Any
				// other number checks neither radio button and gives the tools no ceramide lists.
				select_ceramide = Integer.parseInt(req.getParameter("select"));
			} catch (Exception e) {
				select_ceramide = 0;
			}
			
			// Known ceramide composition
			String known_cer;
			try {
				// Lowercasing lets the lowercase patterns below match input such as "D18:1". A
				// missing parameter throws on toLowerCase, and the catch supplies the sample list.
				known_cer = req.getParameter("known_cer").toLowerCase();
				if (known_cer == null) {
					known_cer = "d14-20:1, c12-26:0,\nt14-20:0, h12-26:0";
				}
			} catch (Exception e) {
				known_cer = "d14-20:1, c12-26:0,\nt14-20:0, h12-26:0";
			}
		
			// html
			out.println("<HTML><HEAD><TITLE>Composition Predictor</TITLE></HEAD><BODY>");
			out.println("<FONT SIZE=+2>Composition Predictor</FONT><BR><BR>");
			out.println("<FORM>");
			out.println("Measured <I>m/z</I> : "
					+ "<INPUT TYPE=text NAME=mass_a VALUE=" + mass + " SIZE=16>");
			out.println("Tolerance (Da): "
					+ "<INPUT TYPE=text NAME=tolerance VALUE=" + tolerance + " SIZE=4>");			
			out.println("Adduct ion: "
					+ "<SELECT NAME=adduct>" + escapeHtml(adduct));
			// Exactly one option is marked SELECTED when adduct equals its value. An unrecognised
			// adduct leaves none marked, so the browser shows the first entry.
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
			// The empty value stands for no adduct, meaning the plain molecular weight.
			if (adduct.equals("")) {
				out.println("<OPTION VALUE='' SELECTED>No adduct (Molecular weight)");
			} else {
				out.println("<OPTION VALUE=''>No adduct (Molecular weight)");
			}
			out.println("</SELECT>");
			out.println("Mass mode: "
					+ "<SELECT NAME=monoavg>");
			if (monoavg) {
				out.println("<OPTION VALUE=mono SELECTED>Monoisotopic");
				out.println("<OPTION VALUE=avg>Average");
			} else {
				out.println("<OPTION VALUE=mono>Monoisotopic");
				out.println("<OPTION VALUE=avg SELECTED>Average");
			}
			out.println("</SELECT><BR>");
			out.println("Known composition: "
					+ "<INPUT TYPE=text NAME=known_cp VALUE='" + escapeHtml(String.valueOf(known_cps)) + "' SIZE=64><BR><BR>");
			out.println("Monosaccharide residues present<BR>");
			out.println("Pen: "
					+ "<SELECT NAME=present_pen>");
			if (max_pen) {
				out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
			} else {
				out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
			}
			out.println("</SELECT>");
			out.println("dHex: "
					+ "<SELECT NAME=present_dhex>");
			if (max_dhex) {
				out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
			} else {
				out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
			}
			out.println("</SELECT>");
			out.println("Hex: "
					+ "<SELECT NAME=present_hex>");
			if (max_hex) {
				out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
			} else {
				out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
			}
			out.println("</SELECT>");
			out.println("HexNAc: "
					+ "<SELECT NAME=present_hexnac>");
			if (max_hexnac) {
				out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
			} else {
				out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
			}
			out.println("</SELECT>");
			out.println("PenMe: "
					+ "<SELECT NAME=present_penme>");
			if (max_penme) {
				out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
			} else {
				out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
			}
			out.println("</SELECT>");
			out.println("dHexMe: "
					+ "<SELECT NAME=present_dhexme>");
			if (max_dhexme) {
				out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
			} else {
				out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
			}
			out.println("</SELECT>");
			out.println("HexMe: "
					+ "<SELECT NAME=present_hexme>");
			if (max_hexme) {
				out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
			} else {
				out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
			}
			out.println("</SELECT>");
			out.println("HexNAcMe: "
					+ "<SELECT NAME=present_hexnacme>");
			if (max_hexnacme) {
				out.println("<OPTION VALUE=yes SELECTED>Yes\n<OPTION VALUE=no>No");
			} else {
				out.println("<OPTION VALUE=yes>Yes\n<OPTION VALUE=no SELECTED>No");
			}
			out.println("</SELECT>");
			out.println("<BR><BR>");
			if (select_ceramide == 0) {
				out.println("<INPUT TYPE=radio NAME=select VALUE=0 CHECKED>Ceramide composition: ");
			} else {
				out.println("<INPUT TYPE=radio NAME=select VALUE=0>Ceramide composition: ");
			}
			// The lowercased text is echoed, so "D18:1" comes back as "d18:1".
			out.println("<TEXTAREA NAME=known_cer ROWS=4 COLS=36>" + escapeHtml(known_cer) + "</TEXTAREA><BR>");
			if (select_ceramide == 2) {
				out.println("<INPUT TYPE=radio NAME=select VALUE=2 CHECKED>Glycan only<BR>");
			} else {
				out.println("<INPUT TYPE=radio NAME=select VALUE=2>Glycan only<BR>");
			}
			out.println("<INPUT TYPE=submit>");	
			out.println("</FORM>");
			
			// Only a warning: values above 1700 still run through the prediction.
			if (mass > 1700) {
			out.println("<FONT color=red>Confirm measured <I>m/z</I> is monoisotopic mass.</FONT><BR><BR>");				
			}
						
			out.println("<B>Predicted Compositions</B><BR><TABLE border=1>");
			out.print("<TR>");
			out.print("<TH>Calculated <I>m/z</I></TH>");
			out.print("<TH>+-</TH>");
			out.print("<TH>Modif</TH>");
			out.print("<TH>Ceramide</TH>");
			// A residue column appears when that residue is allowed or already in the known
			// composition. The row cells below test the same condition, and the two must stay in
			// step or cells shift under the wrong headers.
			if (max_pen || known_cps.contains("pen")) {
				out.print("<TH>Pen</TH>");
			}
			if (max_dhex || known_cps.contains("dhex")) {
				out.print("<TH>dHex</TH>");
			}
			if (max_hex || known_cps.contains("hex")) {			
				out.print("<TH>Hex</TH>");
			}
			if (max_hexnac || known_cps.contains("hexnac")) {
				out.print("<TH>HexNAc</TH>");
			}
			if (max_penme || known_cps.contains("penme")) {				
				out.print("<TH>PenMe</TH>");
			}
			if (max_dhexme || known_cps.contains("dhexme")) {
				out.print("<TH>dHexMe</TH>");
			}
			if (max_hexme || known_cps.contains("hexme")) {
				out.print("<TH>HexMe</TH>");
			}
			if (max_hexnacme || known_cps.contains("hexnacme")) {
				out.print("<TH>HexNAcMe</TH>");
			}
			out.print("<TH>Total</TH>");
			out.print("<TD>Permethylated <I>m/z</I></TD>");
			out.print("<TD>Possible series</TD>");
			out.println("</TR>");

			// The tools object is fully configured before getComposition is iterated below.
			CompositionTools tools = new CompositionTools();
			tools.setComposition( known_cps );
			tools.setMsTolerance( tolerance );
			tools.setMass( mass );
			tools.setMonoavg(monoavg);
			tools.setAdduct(adduct);
			tools.setMax("pen", max_pen);
			tools.setMax("dhex", max_dhex);
			tools.setMax("hex", max_hex);
			tools.setMax("hexnac", max_hexnac);
			tools.setMax("penme", max_penme);
			tools.setMax("dhexme", max_dhexme);
			tools.setMax("hexme", max_hexme);
			tools.setMax("hexnacme", max_hexnacme);
			if (select_ceramide == 0) {
				// Splitting on every character other than word characters, colon and hyphen breaks
				// "d14-20:1, c12-26:0" into "d14-20:1", "" and "c12-26:0". Empty or unmatched
				// tokens fit none of the patterns and are dropped.
				String tokens[] = known_cer.split("[^\\w:-]");
				// Sort tokens into ceramides, long chain bases and fatty acids
				List<String> cerList = new ArrayList<String>();
				List<String> lcbList = new ArrayList<String>();
				List<String> faList = new ArrayList<String>();
				for (int tno = 0; tno < tokens.length; tno++) {
					// A two-letter prefix ([dt] then [ch]) marks a whole ceramide such as
					// "tc18:0". A lone d or t marks a long chain base such as "d14-20:1", and a
					// lone c or h marks a fatty acid such as "h12-26:0". After the colon only one
					// digit, or a one-digit range such as "0-2", is accepted.
					if (tokens[tno].matches("^[dt][ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
						cerList.add(tokens[tno]);
					} else {
						if (tokens[tno].matches("^[dt][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")) {
							lcbList.add(tokens[tno]);
						} else {
							if (tokens[tno].matches("^[ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")){
								faList.add(tokens[tno]);
							}
						}
					}
				}
				
				tools.setCeramide( cerList );
				tools.setLongChainBase( lcbList );
				tools.setFattyAcid( faList );
			}
			
			for (Composition cp : tools.getComposition() ) {
							
				// Counting uses a converted copy so that cp keeps its own form for getMass,
				// getCeramide and the series checks below.
				Composition cp_copy = new Composition(cp);
				cp_copy.toHexose();
						
				int pen_num = Collections.frequency(cp_copy, "pen");
				int dhex_num = Collections.frequency(cp_copy, "dhex");
				int hex_num = Collections.frequency(cp_copy, "hex");
				int hexnac_num = Collections.frequency(cp_copy, "hexnac");
				int penme_num = Collections.frequency(cp_copy, "penme");
				int dhexme_num = Collections.frequency(cp_copy, "dhexme");
				int hexme_num = Collections.frequency(cp_copy, "hexme");
				int hexnacme_num = Collections.frequency(cp_copy, "hexnacme");
				int total_num = pen_num + dhex_num + hex_num + hexnac_num + penme_num
				+ dhexme_num + hexme_num + hexnacme_num;

				double output = cp.getMass(monoavg, adduct);
				// Positive when the measured value lies above the calculated one: measured 1493.8
				// and calculated 1493.5 give 0.3.
				double diff = mass - output;
				
				Composition ps_all = new Composition(cp_copy);				
				// Removing the eight residue names (and, unless glycan only, the ceramide entry)
				// leaves only the other entries, which fill the Modif column, or "-" when nothing
				// remains.
				ps_all.removeAll(new Composition( "pen, dhex, hex, hexnac, penme, dhexme, hexme, hexnacme" ));
				
				if (select_ceramide != 2) {
					ps_all.remove(ps_all.getCeramide());
				}
				
					out.print("<TR>");
					out.print(String.format("<TD align=right>%.4f</TD>", output));
					out.print(String.format("<TD align=right>%.4f</TD>", diff));
					
					if (ps_all.size() > 0) {
					out.print("<TD align=center>" + escapeHtml(ps_all.toString()) + "</TD>");
					} else {
						out.print("<TD align=center>-</TD>");
					}
					if (select_ceramide != 2) {
						// Ceramide column: shows cp's own ceramide unless glycan only was
						// selected.
						out.print("<TD align=center>" + escapeHtml(String.valueOf(cp.getCeramide())) + "</TD>");
					} else {
						out.print("<TD align=center>-</TD>");
					}
					if (max_pen || known_cps.contains("pen")) {
						out.print ("<TD align=right>" + pen_num + "</TD>");
					}
					if (max_dhex || known_cps.contains("dhex")) {
						out.print ("<TD align=right>" + dhex_num + "</TD>");
					}
					if (max_hex || known_cps.contains("hex")) {
						out.print ("<TD align=right>" + hex_num + "</TD>");
					}
					if (max_hexnac || known_cps.contains("hexnac")) {
						out.print ("<TD align=right>" + hexnac_num + "</TD>");
					}
					if (max_penme || known_cps.contains("penme")) {
						out.print ("<TD align=right>" + penme_num + "</TD>");
					}
					if (max_dhexme || known_cps.contains("dhexme")) {
						out.print ("<TD align=right>" + dhexme_num + "</TD>");
					}
					if (max_hexme || known_cps.contains("hexme")) {
						out.print ("<TD align=right>" + hexme_num + "</TD>");
					}
					if (max_hexnacme || known_cps.contains("hexnacme")) {
						out.print ("<TD align=right>" + hexnacme_num + "</TD>");
					}
					out.print ("<TD align=right>" + total_num + "</TD>");
					
					// Permethylated mass: one methyl per hydroxy group
					try {
						
						Composition pm = new Composition(cp);
						// One methyl is added per hydroxy group. For 10 hydroxy groups the
						// composition "me*10" is appended before the mass is recomputed with the
						// same mode and adduct.
						int h = pm.countHydroxy();
						pm.addAll(new Composition("me*" + h));

						out.print(String.format("<TD align=right>%.4f</TD>", pm.getMass(monoavg, adduct)));
					} catch ( Exception e ) {
						// A failure here fills the cell with "-" so the row keeps its column
						// count.
						out.println("<TD align=center>-</TD>");
					}
					
					try {
						StringBuilder series = new StringBuilder();
						// Each matching series name is appended with a trailing ", ", so the list
						// can name more than one series for the same composition.
						if (cp.isGloboSeries()) {
							series.append("Globo, ");
						}
						if (cp.isLactoSeries()) {
							series.append("Lacto, ");
						}
						if (cp.isGanglioSeries()) {
							series.append("Ganglio, ");
						}
						if (cp.isLactoganglioSeries()) {
							series.append("Lactoganglio, ");
						}
						if (cp.isGalaSeries()) {
							series.append("Gala, ");
						}
						if (cp.isMucoSeries()) {
							series.append("Muco, ");
						}
						if (cp.isArthroSeries()) {
							series.append("Arthro, ");
						}
						if (cp.isMolluSeries()) {
							series.append("Mollu, ");
						}
						// The final two characters are the last ", ", so "Globo, Lacto, " prints
						// as "Globo, Lacto". An empty builder gives an empty cell.
						if (series.length() > 2) {
							out.print ("<TD>" + series.substring(0, series.length() - 2) + "</TD>");
						} else {
							out.print ("<TD>" + "</TD>");
						}
					} catch (Exception e) {
						// A failure in the series checks shows the escaped exception text in this
						// cell, and the row is still closed.
						out.println("<TD>" + escapeHtml(String.valueOf(e)) + "</TD>");
					}
					out.println("</TR>");
			}

		} catch ( Exception e ) {out.println("ERROR:"+escapeHtml(e.getMessage()));}
		
		// Runs whether or not the computation failed, closing the results table opened inside the
		// try block.
		out.println("</TABLE><BR>");
		out.println("<Div Align=right><FONT color=gray>(c) Hanako Sample</FONT></Div><BR>");
		out.println("<A HREF=../>Back</A>");
		
		// google analytics
		out.println("<script type=\"text/javascript\">");
		// Chooses the https or http host for the analytics loader to match the page's own
		// protocol.
		out.println("var gaJsHost = ((\"https:\" == document.location.protocol) ? \"https://ssl.\" : \"http://www.\");");
		out.println("document.write(unescape(\"%3Cscript src='\" + gaJsHost + \"google-analytics.com/ga.js' type='text/javascript'%3E%3C/script%3E\"));");
		out.println("</script>");
		out.println("<script type=\"text/javascript\">");
		// Tracking errors are caught in the browser so they can't break the page.
		out.println("try {");
		out.println("var pageTracker = _gat._getTracker(\"UA-XXXXXXX-X\");");
		out.println("pageTracker._trackPageview();");
		out.println("} catch(err) {}</script>");
		
		out.println( "</BODY></HTML>" );
	}
}
