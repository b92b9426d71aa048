/*
 * Serves a page comparing the fragments of two glycan structures. It reads two structure
 * parameters, an adduct code and a mass mode, falling back to built-in defaults when a value is
 * missing or cannot be parsed. It echoes these choices back in a resubmittable form and a result
 * summary. It then fragments each structure with Fragmentation and merges the distinct fragment
 * masses of both into one ascending list. For each mass it prints a table row listing the matching
 * compositions of each structure, and tints rows whose mass occurs on only one side. Any exception
 * in this main block cuts the page short with an ERROR line, but the footer is still written.
 */
package jp.ac.selvevik.is.infobio;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FragmentComparing extends HttpServlet {
	/**
	 * Overriding service rather than doGet or doPost means every HTTP method, GET and POST alike,
	 * reaches this same handler.
	 */
	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		
		// Everything from parameter parsing to the last table row runs inside this try, so the
		// first uncaught exception skips the rest of the table and jumps to the catch below the
		// loop.
		try {
			Glycan struct1;
			Glycan struct2;
			String adduct;
			boolean monoisotopic;

			// read Structure1
			try {
				// GlycanFormat
				struct1 = new Glycan(request.getParameter("struct1"));
			} catch (Exception e) {
				// Parsing is tried in a fixed order: the Glycan constructor first, then
				// readNormalFormat, and only if both throw, a built-in structure.
				try {
					// NormalFormat
					struct1 = new GlycanTools().readNormalFormat(request
							.getParameter("struct1"));
				} catch (Exception f) {
					// A first visit with no struct1 parameter lands here, so the page always has a
					// demonstration structure to fragment.
					struct1 = new GlycanTools()
							.readNormalFormat("dc36:1-hex3me-hex3me-hexnac3me-hexnac3me-hexnac4me");
				}
			}
			
			// read Structure2
			try {
				// GlycanFormat
				struct2 = new Glycan(request.getParameter("struct2"));
			} catch (Exception e) {
				try {
					// NormalFormat
					struct2 = new GlycanTools().readNormalFormat(request
							.getParameter("struct2"));
				} catch (Exception f) {
					// The default for structure 2 moves one hexnac onto a branch of the same
					// chain, so the default comparison shows both shared and unshared fragment
					// masses.
					struct2 = new GlycanTools()
							.readNormalFormat("dc36:1-hex3me-hex3me-hexnac2me(-hexnac4me)-hexnac4me");
				}
			}
			
			// read adduct ion
			try {
				adduct = request.getParameter("adduct");
				// Only a missing parameter becomes "na"; an empty string submitted by the "No
				// adduct" option is kept as "" and means no adduct from here on.
				if (adduct == null) {
					adduct = "na";
				}
			} catch (Exception e) {
				adduct = "na";
			}

			// read mass mode
			try {
				String monoavg = request.getParameter("monoavg");
				// A missing monoavg makes equals throw a NullPointerException, which the catch
				// turns into monoisotopic; any value other than "mono" or "avg" also gives
				// monoisotopic.
				if (monoavg.equals("mono")) {
					monoisotopic = true;
				} else if (monoavg.equals("avg")) {
					monoisotopic = false;
				} else {
					monoisotopic = true;
				}
			} catch (Exception e) {
				monoisotopic = true;
			}

			out.println("<HTML><HEAD><TITLE>Fragment Comparing</TITLE></HEAD><BODY>");
			out.println("<FONT SIZE=+2>Fragment Comparing</FONT><BR><BR>");

			out.println("<FORM><BR>");
			try {
				// The field shows the normal-format text when toNormalFormat succeeds and falls
				// back to toString in the catch. Labels up to 60 characters get SIZE=100; a
				// 75-character label gets SIZE=75+40=115.
				String structLabel1 = struct1.toNormalFormat();
				if (structLabel1.length() <= 60) {
					// The value is single-quoted, and escapeHtml turns ' into &#39;, so a quote
					// inside the label cannot end the attribute.
					out.println("Structure1: <INPUT TYPE=text NAME=struct1 VALUE='"
							+ escapeHtml(structLabel1) + "' SIZE=100><BR>");
				} else {
					out.println("Structure1: <INPUT TYPE=text NAME=struct1 VALUE="
							+ "'" + escapeHtml(structLabel1) + "'"
							+ " SIZE="
							+ (structLabel1.length() + 40)
							+ "><BR>");
				}
			} catch (Exception e) {
				String structLabel1 = struct1.toString();
				if (structLabel1.length() <= 60) {
					out.println("Structure1: <INPUT TYPE=text NAME=struct1 VALUE='"
							+ escapeHtml(structLabel1) + "' SIZE=100><BR>");
				} else {
					out.println("Structure1: <INPUT TYPE=text NAME=struct1 VALUE="
							+ "'" + escapeHtml(structLabel1) + "'"
							+ " SIZE="
							+ (structLabel1.length() + 40)
							+ "><BR>");
				}
			}
			try {
				String structLabel2 = struct2.toNormalFormat();
				if (structLabel2.length() <= 60) {
					out.println("Structure2: <INPUT TYPE=text NAME=struct2 VALUE='"
							+ escapeHtml(structLabel2) + "' SIZE=100><BR>");
				} else {
					out.println("Structure2: <INPUT TYPE=text NAME=struct2 VALUE="
							+ "'" + escapeHtml(structLabel2) + "'"
							+ " SIZE="
							+ (structLabel2.length() + 40)
							+ "><BR>");
				}
			} catch (Exception e) {
				String structLabel2 = struct2.toString();
				if (structLabel2.length() <= 60) {
					out.println("Structure2: <INPUT TYPE=text NAME=struct2 VALUE='"
							+ escapeHtml(structLabel2) + "' SIZE=100><BR>");
				} else {
					out.println("Structure2: <INPUT TYPE=text NAME=struct2 VALUE="
							+ "'" + escapeHtml(structLabel2) + "'"
							+ " SIZE="
							+ (structLabel2.length() + 40)
							+ "><BR>");
				}
			}
			out.println("Adduct ion: <SELECT NAME=adduct>" + escapeHtml(adduct));
			// Each option is marked SELECTED only when its value equals the current adduct, so an
			// adduct code outside these six leaves no option selected.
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
			// This option submits an empty value, which survives the null check above as "" rather
			// than falling back to "na".
			if (adduct.equals("")) {
				out.println("<OPTION VALUE='' SELECTED>No adduct");
			} else {
				out.println("<OPTION VALUE=''>No adduct");
			}
			out.println("</SELECT><BR>");
			out.println("Mass mode: <SELECT NAME=monoavg>");
			if (monoisotopic) {
				out.println("<OPTION VALUE=mono SELECTED>Monoisotopic");
				out.println("<OPTION VALUE=avg>Average");
			} else {
				out.println("<OPTION VALUE=mono>Monoisotopic");
				out.println("<OPTION VALUE=avg SELECTED>Average");
			}
			out.println("</SELECT><BR>");
			out.println("<INPUT TYPE=submit>");
			out.println("</FORM><BR>");

			// result
			out.println("<B>Result</B><BR>");
			// If toNormalFormat throws here, the exception's text is shown in place of the
			// structure, and the page carries on.
			try {
				out.println("Structure1: " + escapeHtml(struct1.toNormalFormat())
						+ "<BR>");
			} catch (Exception e) {
				out.println("Structure1: " + escapeHtml(String.valueOf(e)) + "<BR>");
			}
			try {
				out.println("Structure2: " + escapeHtml(struct2.toNormalFormat())
						+ "<BR>");
			} catch (Exception e) {
				out.println("Structure2: " + escapeHtml(String.valueOf(e)) + "<BR>");
			}
			// The known codes map to display labels; any other code is printed back as given,
			// escaped.
			if (adduct.equals("na")) {
				out.println("Adduct ion: Na+<BR>");
			} else if (adduct.equals("h")) {
				out.println("Adduct ion: H+<BR>");
			} else if (adduct.equals("li")) {
				out.println("Adduct ion: Li+<BR>");
			} else if (adduct.equals("k")) {
				out.println("Adduct ion: K+<BR>");
			} else if (adduct.equals("h-")) {
				out.println("Adduct ion: H-<BR>");
			} else if (adduct.equals("")) {
				out.println("Adduct ion: No adduct<BR>");
			} else {
				out.println("Adduct ion: " + escapeHtml(adduct) + "<BR>");
			}
			if (monoisotopic) {
				out.println("Mass mode: Monoisotopic<BR><BR>");
			} else {
				out.println("Mass mode: Average<BR><BR>");
			}

			out.println("<B>Fragment table</B><BR><TABLE border=1><TR>");
			out.println("<TH>Fragment composition<BR>(Structure1)</TH>");
			out.println("<TH><I>m/z</I></TH>");
			out.println("<TH>Fragment composition<BR>(Structure2)</TH>");
			out.println("<TH><I>m/z</I></TH>");
			out.println("</TR>");

			// 断片化後の混合物の断片構造を列挙する
			Fragmentation frag1 = new Fragmentation();
			// 入力構造を編集して断片構造を作成する
			Glycan struct1mod = new Glycan(
					struct1.toString());
			struct1mod.toHexose();
			frag1.setGlycan(struct1mod);
			// 断片構造の組成を列挙する
			List<Composition> composition1 = frag1.getComposition();
			
			// 断片化後の混合物の断片構造を列挙する
			Fragmentation frag2 = new Fragmentation();
			// 入力構造を編集して断片構造を作成する
			Glycan struct2mod = new Glycan(
					struct2.toString());
			struct2mod.toHexose();
			frag2.setGlycan(struct2mod);
			// 断片構造の組成を列挙する
			List<Composition> composition2 = frag2.getComposition();
			
			// 構造1と構造2の断片質量を合わせこむ
			Set<Double> sigma = new HashSet<Double>();
			// The HashSet keeps one entry per exact mass value, so a mass produced by both
			// structures, or by several fragments, becomes a single table row.
			for (Composition struct : composition1) {
				sigma.add(struct.getMass(monoisotopic, adduct));
			}
			for (Composition struct : composition2) {
				sigma.add(struct.getMass(monoisotopic, adduct));
			}
			
			// 合わせこんだ断片質量でループを回す
			List<Double> sigmaList = new ArrayList<Double>(sigma);
			// Casting the raw difference to int would truncate 1.2 - 1.5 = -0.3 to 0 and make the
			// two masses compare equal; signum gives -1.0 first, so the cast yields -1, 0 or 1.
			Collections.sort(sigmaList, new Comparator<Double>() {
				@Override
				public int compare(Double arg0, Double arg1) {
					return (int) Math.signum(arg0 - arg1);
				}
			});
			// For each mass, both composition lists are rescanned and each mass is recomputed with
			// the same mode and adduct. Matching uses exact double equality, so two masses that
			// differ only in the last bit get separate rows.
			for (Double sigma1 : sigmaList) {
				// 断片質量が同じ断片構造を構造１から持ってくる
				List<Composition> fragments1 = new ArrayList<Composition>();
				for (Composition fragment : composition1) {
					if (fragment.getMass(monoisotopic, adduct) == sigma1.doubleValue()) {
						fragments1.add(fragment);
					}
				}
				
				// 断片質量が同じ断片構造を構造２から持ってくる
				List<Composition> fragments2 = new ArrayList<Composition>();
				for (Composition fragment : composition2) {
					if (fragment.getMass(monoisotopic, adduct) == sigma1.doubleValue()) {
						fragments2.add(fragment);
					}
				}
				
				// 構造1と構造2から断片構造が取り出せたか場合分けして、表の表記を変える
				if (fragments1.isEmpty() == false) {
					// Both structures yield fragments at this mass, so the row fills all four
					// cells, and both m/z cells repeat the same value.
					if (fragments2.isEmpty() == false) {
						out.print("<TR>");
						// 構造1の断片構造をすべて出力する
						out.print("<TD>");
						// Several fragments with the same mass share one cell, separated by <BR>
						// with none after the last. Each one is printed through its toString
						// without escaping.
						Iterator<Composition> it = fragments1.iterator();
						while (it.hasNext()) {
							Composition fragment = it.next();
							out.print(fragment);
							if (it.hasNext()) {
								out.print("<BR>");
							}
						}
						out.print("</TD>");
						// %.4f rounds to four decimals, for example 1234.56789 to 1234.5679.
						// String.format uses the default locale, so the decimal separator follows
						// the server's locale.
						out.print(String.format("<TD align=right>%.4f</TD>",
								sigma1));
						// 構造２の断片構造をすべて出力する
						out.print("<TD>");
						it = fragments2.iterator();
						while (it.hasNext()) {
							Composition fragment = it.next();
							out.print(fragment);
							if (it.hasNext()) {
								out.print("<BR>");
							}
						}
						out.print("</TD>");
						out.print(String.format("<TD align=right>%.4f</TD>",
								sigma1));
						out.println("</TR>");
					} else {
						// Only structure 1 has a fragment at this mass: its two cells are tinted
						// #FF99FF and the structure 2 cells are left empty.
						out.print("<TR>");
						// 構造1の断片構造をすべて出力する
						out.print("<TD bgcolor=#FF99FF>");
						Iterator<Composition> it = fragments1.iterator();
						while (it.hasNext()) {
							Composition fragment = it.next();
							out.print(fragment);
							if (it.hasNext()) {
								out.print("<BR>");
							}
						}
						out.print("</TD>");
						out.print(String.format(
								"<TD bgcolor=#FF99FF align=right>%.4f</TD>",
								sigma1));
						// 構造２の欄は空にする
						out.print("<TD></TD><TD></TD>");
						out.println("</TR>");
					}
				} else if (fragments2.isEmpty() == false) {
					// Only structure 2 has a fragment at this mass: its cells are tinted #99FFFF
					// and the structure 1 cells are left empty.
					out.print("<TR>");
					// 構造１の欄は空にする
					out.print("<TD></TD><TD></TD>");
					// 構造２の断片構造をすべて出力する
					out.print("<TD bgcolor=#99FFFF>");
					Iterator<Composition> it = fragments2.iterator();
					while (it.hasNext()) {
						Composition fragment = it.next();
						out.print(fragment);
						if (it.hasNext()) {
							out.print("<BR>");
						}
					}
					out.print("</TD>");
					out.print(String.format(
							"<TD bgcolor=#99FFFF align=right>%.4f</TD>",
							sigma1));
					out.println("</TR>");
				} else {
					// Every mass in sigmaList came from some composition, so this branch runs only
					// if no recomputed mass equals it; the exception then ends the table through
					// the outer catch.
					throw new Exception("else if error!");
				}
			}

		} catch (Exception e) {
			// getMessage can be null; escapeHtml passes null through, so the page then shows
			// "ERROR:null".
			out.println("ERROR:" + escapeHtml(e.getMessage()));
		}

		// footer
		out.println("</TABLE><BR>");
		// The footer is written on both the success path and the error path, so the table is
		// always closed before the page ends.
		out
				.println("<Div Align=right><FONT color=gray>(c) Hanako Sample</FONT></Div><BR>");
		out.println("<A HREF=../>Back</A>");

		// google analytics
		out.println("<script type=\"text/javascript\">");
		// The analytics loader picks the https host when the page itself was served over https.
		out
				.println("var gaJsHost = ((\"https:\" == document.location.protocol) ? \"https://ssl.\" : \"http://www.\");");
		out
				.println("document.write(unescape(\"%3Cscript src='\" + gaJsHost + \"google-analytics.com/ga.js' type='text/javascript'%3E%3C/script%3E\"));");
		out.println("</script>");
		out.println("<script type=\"text/javascript\">");
		// Tracking runs inside a try so that a failed script load does not raise a script error on
		// the page.
		out.println("try {");
		out
				.println("var pageTracker = _gat._getTracker(\"UA-XXXXXXX-X\");");
		out.println("pageTracker._trackPageview();");
		out.println("} catch(err) {}</script>");
		out.println("</BODY></HTML>");
	}

	// HTMLに埋め込む文字列をエスケープする
	private static String escapeHtml(String text) {
		// Null is returned as null, so callers that concatenate the result print the text "null".
		if (text == null) {
			return null;
		}
		// The builder starts at the input length and grows as the entities lengthen the text.
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#39;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
