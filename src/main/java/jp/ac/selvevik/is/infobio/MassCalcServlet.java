/*
 * Serves one HTML page per request that is both the query form and the result of a
 * composition-to-mass calculation. Parameters are read with fallbacks (default composition, na
 * adduct, monoisotopic mode), echoed into the form, then used to print the molecular formula, m/z,
 * an isotope-image link, a permethylated variant and a recent-query table. That table is read from
 * a shared log file, and the current query is appended only afterwards, so it first appears on the
 * next page load.
 */
package jp.ac.selvevik.is.infobio;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Composition --> mass
 */

public class MassCalcServlet extends HttpServlet {
	@Override
	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		res.setContentType("text/html");
		PrintWriter pw = res.getWriter();

		try {
			Composition c;
			String adduct;
			boolean mono;

			try {
				String str = req.getParameter("comp");
				// An absent or empty comp parameter falls back to the same default composition
				// used when parsing fails.
				if (str == null || str.equals("")) {
					str = "dc34:1, glc, man, glcnac, galnac, galnac";
				}
				// The text is tried first as a glycan structure and, if that throws, as a plain
				// composition list; if both fail the default composition is used.
				try {// text
					c = new Composition(new Glycan(str));
				} catch (Exception ex) {// composition
					c = new Composition(str);
				}
			} catch (Exception e) {
				c = new Composition("dc34:1, glc, man, glcnac, galnac, galnac");
			}

			try {
				adduct = req.getParameter("adduct");
				// Only a missing adduct defaults to na; any other value, including unknown codes,
				// is passed on as given and later echoed, escaped, in the result.
				if (adduct == null) {
					adduct = "na";
				}
			} catch (Exception e) {
				adduct = "na";
			}
			try {
				// A missing monoavg makes str null, so equals throws and the catch picks
				// monoisotopic; unrecognized values also pick monoisotopic.
				String str = req.getParameter("monoavg");
				if (str.equals("mono")) {
					mono = true;
				} else if (str.equals("avg")) {
					mono = false;
				} else {
					mono = true;
				}
			} catch (Exception e) {
				mono = true;
			}

			pw.println("<HTML><HEAD><TITLE>Mass Calculator</TITLE></HEAD><BODY>");
			pw.println("<FONT SIZE=+2>Mass Calculator</FONT><BR><BR>");
			pw.println("<FORM>");
			// Compositions under 30 characters get a fixed 40-wide field; longer ones get 20 more
			// than their length, so a 35-character composition gets SIZE=55.
			if (c.toString().length() < 30) {
				pw.println("Composition: <INPUT TYPE=text NAME=comp SIZE=40 VALUE='" + escapeHtml(c.toString()) + "'><BR>");
			} else {
				pw.println("Composition: <INPUT TYPE=text NAME=comp SIZE=" + (20 + c.toString().length()) + " VALUE='" + escapeHtml(c.toString()) + "'><BR>");
			}

			pw.println("Adduct ion: <SELECT NAME=adduct>");
			if (adduct.equals("na")) {
				pw.println("<OPTION VALUE=na SELECTED>Na+");
			} else {
				pw.println("<OPTION VALUE=na>Na+");
			}
			if (adduct.equals("h")) {
				pw.println("<OPTION VALUE=h SELECTED>H+");
			} else {
				pw.println("<OPTION VALUE=h>H+");
			}
			if (adduct.equals("li")) {
				pw.println("<OPTION VALUE=li SELECTED>Li+");
			} else {
				pw.println("<OPTION VALUE=li>Li+");
			}
			if (adduct.equals("k")) {
				pw.println("<OPTION VALUE=k SELECTED>K+");
			} else {
				pw.println("<OPTION VALUE=k>K+");
			}
			if (adduct.equals("h-")) {
				pw.println("<OPTION VALUE=h- SELECTED>H-");
			} else {
				pw.println("<OPTION VALUE=h->H-");
			}

			// The empty code is the no-adduct choice; its option value is empty so resubmitting
			// keeps it selected.
			if (adduct.equals("")) {
				pw.println("<OPTION VALUE='' SELECTED>No adduct (Molecular weight)");
			} else {
				pw.println("<OPTION VALUE=''>No adduct (Molecular weight)");
			}
			pw.println("</SELECT><BR>");

			pw.println("Mass mode: <SELECT NAME=monoavg>");
			if (mono) {
				pw.println("<OPTION VALUE=mono SELECTED>Monoisotopic");
				pw.println("<OPTION VALUE=avg>Average");
			} else {
				pw.println("<OPTION VALUE=mono>Monoisotopic");
				pw.println("<OPTION VALUE=avg SELECTED>Average");
			}
			pw.println("</SELECT><BR>");

			pw.println("<INPUT TYPE=submit>");
			pw.println("</FORM><BR>");
			pw.println("<B>Result</B><BR>");
			pw.println("Composition: " + escapeHtml(c.toString()) + "<BR>");
			if (adduct.equals("na")) {
				pw.println("Adduct ion: Na+<BR>");
			} else if (adduct.equals("h")) {
				pw.println("Adduct ion: H+<BR>");
			} else if (adduct.equals("li")) {
				pw.println("Adduct ion: Li+<BR>");
			} else if (adduct.equals("k")) {
				pw.println("Adduct ion: K+<BR>");
			} else if (adduct.equals("h-")) {
				pw.println("Adduct ion: H-<BR>");
			} else if (adduct.equals("")) {
				pw.println("Adduct ion: no adduct (molecular weight)<BR>");
			} else {
				pw.println("Adduct ion: " + escapeHtml(adduct) + "<BR>");
			}

			MassCalc calc = new MassCalc(mono, adduct);
			pw.println("Molecular formula: " + calc.getMolecularFormula(c) + "<BR>");

			if (mono) {
				pw.println("Mass mode: Monoisotopic mass<BR>");
			} else {
				pw.println("Mass mode: Average mass<BR>");
			}
			MassCalc mc = new MassCalc(mono, adduct);
			double monoisotopicMz = mc.getMass(c);
			// When the peak 1 isotope intensity exceeds 0.95 in monoisotopic mode, a hint shows
			// m/z plus one at one decimal, e.g. 1500.1234 gives 1501.1.
			if (mc.getIsotopeIntensity(1) > 0.95 && mono) {
				pw.println(String.format("<B><I>m/z</I> = %.4f</B> (If measured mass is <FONT color=red>%.1f</FONT>,"
						+ " it may be 1st isotopic peak.)<BR><BR>", c.getMass(mono, adduct), c.getMass(mono, adduct) + 1));
			} else {
				pw.println(String.format("<B><I>m/z</I> = %.4f</B><BR><BR>", c.getMass(mono, adduct)));
			}

			// The peak-pattern image is requested only in monoisotopic mode; its URL carries five
			// mass and intensity pairs spaced 1 unit apart.
			if (mono) {
				MassCalc calc2 = new MassCalc(mono, adduct);
				pw.println("<B>Peak pattern</B><BR>");
				pw.println("<IMG SRC=isotope.png?" +
						"mass0=" + calc2.getMass(c) + 
						"&intensity0=" + calc2.getIsotopeIntensity(0) + 
						"&mass1=" + (calc2.getMass(c) + 1) + 
						"&intensity1=" + calc2.getIsotopeIntensity(1) +
						"&mass2=" + (calc2.getMass(c) + 2) + 
						"&intensity2=" + calc2.getIsotopeIntensity(2) + 
						"&mass3=" + (calc2.getMass(c) + 3) + 
						"&intensity3=" + calc2.getIsotopeIntensity(3) +
						"&mass4=" + (calc2.getMass(c) + 4) + 
						"&intensity4=" + calc2.getIsotopeIntensity(4) +
						"><BR><BR>");
			}

			try {
				// Works on a copy so c, which is logged below, keeps the unmethylated composition;
				// one me is added per hydroxy counted, and any failure only turns this section
				// into a not-supported note.
				Composition c2 = new Composition(c);// clone
				int oh = c2.countHydroxy();
				c2.addAll(new Composition("me*" + oh));// permethylation only
				pw.println("<B>Permethylated composition</B><BR>");
				pw.println("Composition: " + escapeHtml(c2.toString()) + "<BR>");
				pw.println(String.format("<I>m/z</I> = %.4f<BR>", c2.getMass(mono, adduct)));
			} catch (Exception ex) {
				pw.println("<B>Permethylated composition</B><BR>");
				pw.println("This composition is not supported.<BR>");
			}
			pw.println("<BR>");

			// show recent query

			pw.println("<B>Recent queries</B><BR>");
			pw.println("<TABLE border=1>");
			pw.println("<TR><TH><I>m/z</I></TH><TH>Composition</TH><TH>Adduct ion</TH><TH>Mass mode</TH><TH>Date</TH></TR>");

			LinkedList<String> list = new LinkedList<String>();
			// Only the last 10240 bytes of the log are read, so the page cost does not grow with
			// the log. A seek usually lands inside a line, so after a seek the first line read is
			// dropped.
			RandomAccessFile file = new RandomAccessFile("masscalc.log", "rw");
			// i counts lines read; starting at 0 after a seek makes the partial first line fail
			// the i > 0 test, while starting at 1 keeps every line of a short log.
			int i = 1;
			if (file.length() > 10240) {
				file.seek(file.length() - 10240);
				i = 0;
			}
			String str;
			while ((str = file.readLine()) != null) {
				if (i > 0) {
					// Keeps a sliding window of the last 10 lines by dropping the head before each
					// append.
					if (list.size() >= 10) {
						list.remove();// remove oldest query
					}
					list.add(str);
				}
				i++;
			}
			// Walking from the end prints the newest query first; lines without exactly five
			// tab-separated fields are skipped.
			ListIterator<String> iter = list.listIterator(list.size());
			while (iter.hasPrevious()) {
				String line = iter.previous();
				String[] token = line.split("\t");
				if (token.length == 5) {
					pw.println("<TR><TD align=right>" + escapeHtml(token[0]) + "</TD><TD>" + escapeHtml(token[1]) + "</TD><TD align=center>" + escapeHtml(token[2]) + "</TD><TD align=center>" +
							escapeHtml(token[3]) + "</TD><TD>" + escapeHtml(token[4]) + "</TD></TR>");
				}
			}
			pw.println("</TABLE><BR>");

			// write log
			String adductStr;
			// Turns the adduct code back into the label used in the table; unknown codes are
			// logged as given.
			if (adduct.equals("na")) {
				adductStr = "Na+";
			} else if (adduct.equals("h")) {
				adductStr = "H+";
			} else if (adduct.equals("li")) {
				adductStr = "Li+";
			} else if (adduct.equals("k")) {
				adductStr = "K+";
			} else if (adduct.equals("h-")) {
				adductStr = "H-";
			} else if (adduct.equals("")) {
				adductStr = "no adduct";
			} else {
				adductStr = adduct;
			}

			String monoavgStr;
			if (mono) {
				monoavgStr = "Monoisotopic";
			} else {
				monoavgStr = "Average";
			}

			// Appends one line with the five tab-separated fields the table above expects; m/z is
			// at four decimals. Requests append one at a time, so no line overwrites another.
			synchronized (MassCalcServlet.class) {
				file.seek(file.length());
				file.writeBytes(String.format("%.4f", c.getMass(mono, adduct)) + "\t" + c + "\t" + adductStr + "\t" + monoavgStr + "\t" + new Date() + "\n");
			}
			file.close();
		} catch (Exception e) {
			// String.valueOf turns a null message into the text null, so escapeHtml never receives
			// null.
			pw.println("ERROR:" + escapeHtml(String.valueOf(e.getMessage())) + "<BR><BR>");
		}

		// Written outside the try, so the footer appears on error pages too.
		pw.println("<Div Align=right><FONT color=gray>(c) Example Author</FONT></Div><BR>");
		pw.println("<A HREF=../>Back</A>");
		//for Google Analytics
		pw.println("<script type=\"text/javascript\">");
		pw.println("var gaJsHost = ((\"https:\" == document.location.protocol) ? \"https://ssl.\" : \"http://www.\");");
		pw.println("document.write(unescape(\"%3Cscript src='\" + gaJsHost + \"google-analytics.com/ga.js' type='text/javascript'%3E%3C/script%3E\"));");
		pw.println("</script>");
		pw.println("<script type=\"text/javascript\">");
		pw.println("try {");
		pw.println("var pageTracker = _gat._getTracker(\"UA-XXXXXXX-X\");");
		pw.println("pageTracker._trackPageview();");
		pw.println("} catch(err) {}</script>");

		pw.println("</BODY></HTML>");
	}

	// escapes text taken from the request or the log before it is written into the page
	private static String escapeHtml(String s) {
		// The ampersand is replaced first so entities made by later replacements are not escaped
		// again: < becomes &lt;, not &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
