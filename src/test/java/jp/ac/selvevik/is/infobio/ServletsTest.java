/*
 * Drives each servlet the way a container does, through service with mocked request and response
 * objects, and checks fragments of the HTML or the PNG bytes written back. request maps name and
 * value pairs to parameters and reports GET, and page collects the writer output as a string.
 * MassCalcServlet keeps recent queries in masscalc.log in the working directory, which the
 * recent-queries test deletes and rewrites.
 */
package jp.ac.selvevik.is.infobio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import javax.servlet.Servlet;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Calls each servlet as the container does, through Servlet.service with a GET request.
 */
public class ServletsTest {

	/**
	 * Arguments alternate name and value, so an odd count throws at params[i + 1]; names that are
	 * not given return null from the mock, which is how tests leave fields unset.
	 */
	private static HttpServletRequest request(String... params) {
		HttpServletRequest req = mock(HttpServletRequest.class);
		// HttpServlet.service picks the handler from getMethod, so the mock must report GET to
		// reach doGet.
		when(req.getMethod()).thenReturn("GET");
		for (int i = 0; i < params.length; i += 2) {
			when(req.getParameter(params[i])).thenReturn(params[i + 1]);
		}
		return req;
	}

	private static String page(Servlet servlet, String... params) throws Exception {
		StringWriter sw = new StringWriter();
		HttpServletResponse res = mock(HttpServletResponse.class);
		when(res.getWriter()).thenReturn(new PrintWriter(sw, true));
		servlet.service(request(params), res);
		return sw.toString();
	}

	private static String recentQueries(String page) {
		// Spans from the "Recent queries" heading to the last table end; if the heading is
		// missing, indexOf gives -1 and substring throws.
		return page.substring(page.indexOf("Recent queries"), page.lastIndexOf("</TABLE>"));
	}

	@Test
	public void massCalculatorGivesMzAndFormula() throws Exception {
		String page = page(new MassCalcServlet(), "comp", "Hex*2, HexNAc", "adduct", "na", "monoavg", "mono");
		assertTrue(page.contains("Molecular formula: C20H35NO16Na<BR>"));
		assertTrue(page.contains("<B><I>m/z</I> = 568.1854</B>"));
		assertTrue(page.contains("<IMG SRC=isotope.png?mass0=568.18"));
	}

	@Test
	public void massCalculatorListsRecentQueriesNewestFirst() throws Exception {
		File log = new File("masscalc.log");
		log.delete();
		// With the log deleted, the first page has no rows, not even its own query, which shows
		// only on later pages.
		assertFalse(recentQueries(page(new MassCalcServlet(), "comp", "Hex")).contains("<TD"));
		page(new MassCalcServlet(), "comp", "Hex*2");
		String rows = recentQueries(page(new MassCalcServlet(), "comp", "Hex*3"));
		assertTrue(rows.indexOf("<TD>Hex*2</TD>") > 0);
		// Hex was asked first, so it sits below Hex*2: the newest query comes first.
		assertTrue(rows.indexOf("<TD>Hex</TD>") > rows.indexOf("<TD>Hex*2</TD>"));

		// Past 10240 bytes only the tail of the log is read; the ten newest rows show, newest first.
		try (FileWriter w = new FileWriter(log)) {
			for (int i = 0; i < 200; i++) {
				w.write(i + ".0000\tq" + i + "\tNa+\tMonoisotopic\tsome date and time\n");
			}
		}
		rows = recentQueries(page(new MassCalcServlet(), "comp", "Hex"));
		// Splitting on the row start gives one more piece than there are rows.
		assertEquals(10, rows.split("<TR><TD").length - 1);
		assertTrue(rows.indexOf("<TD>q199</TD>") < rows.indexOf("<TD>q190</TD>"));
		assertFalse(rows.contains("<TD>q189</TD>"));
		log.delete();
	}

	@Test
	public void isotopeReturnsPngChart() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		HttpServletResponse res = mock(HttpServletResponse.class);
		// Collects the bytes the servlet writes; isReady and setWriteListener are abstract in
		// ServletOutputStream and must be given bodies.
		when(res.getOutputStream()).thenReturn(new ServletOutputStream() {
			public void write(int b) {
				png.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener l) {
			}
		});
		new Isotope().service(request("mass0", "568.19", "intensity0", "1.0", "mass1", "569.19", "intensity1", "0.23"), res);
		byte[] head = Arrays.copyOf(png.toByteArray(), 4);
		// These are the first four bytes of the PNG signature.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, head);
	}

	@Test
	public void compositionPredictorListsCeramideComposition() throws Exception {
		String page = page(new CompositionServlet(), "mass_a", "1493.8", "tolerance", "0.1");
		// The difference is the query minus the calculated mass: 1493.8 − 1493.8456 = −0.0456.
		assertTrue(page.contains("<TR><TD align=right>1493.8456</TD><TD align=right>-0.0456</TD><TD align=center>-</TD>"
				+ "<TD align=center>dc34:1</TD><TD align=right>0</TD><TD align=right>2</TD><TD align=right>3</TD>"));
	}

	@Test
	public void permethylatedCompositionPredictorListsCeramideComposition() throws Exception {
		String page = page(new CompositionServletMe(), "mass_a", "1746.1", "tolerance", "0.1");
		// The same layout for permethylated masses: 1746.1 − 1746.1273 = −0.0273.
		assertTrue(page.contains("<TR><TD align=right>1746.1273</TD><TD align=right>-0.0273</TD><TD align=center>-</TD>"
				+ "<TD align=center>dc34:1</TD><TD align=right>0</TD><TD align=right>2</TD><TD align=right>3</TD>"));
	}

	@Test
	public void fragmentComparingMarksSharedAndOwnFragments() throws Exception {
		String page = page(new FragmentComparing(), "struct1", "Hex-Hex-HexNAc", "struct2", "Hex-HexNAc-Hex");
		// Both structures yield the whole molecule Hex*2, HexNAc, so it fills both sides; Hex*2
		// comes only from Hex-Hex-HexNAc, so its row is coloured and the second structure's cells
		// stay empty.
		assertTrue(page.contains("<TR><TD>Hex*2, HexNAc</TD><TD align=right>568.1854</TD><TD>Hex*2, HexNAc</TD>"));
		assertTrue(page.contains("<TR><TD bgcolor=#FF99FF>Hex*2</TD><TD bgcolor=#FF99FF align=right>365.1060</TD><TD></TD><TD></TD></TR>"));
	}

	@Test
	public void spectrumAlignmentMarksHexDifference() throws Exception {
		String page = page(new SpctrumAlignment(), "sp1", "568.13\n730.18", "sp2", "568.13\n892.2", "tolerance", "1");
		// The 162.0 gap, as between 568.13 and 730.18, is labelled Hex, and each peak links to the
		// composition servlet with the tolerance written as a double.
		assertTrue(page.contains(">162.0<BR>(Hex)</TD>"));
		assertTrue(page.contains("<A HREF=../composition?mass_a=730.18&tolerance=1.0>"));

		// Aligned cells are coloured from red (-100) to the hue at 0.9 (0) with two hex digits each.
		page = page(new SpctrumAlignment(), "sp1", "100\n200\n350", "sp2", "100\n200\n300", "tolerance", "1");
		assertTrue(page.contains("<TD bgcolor=#ff0000 align=center>-100.0</TD>"));
		assertTrue(page.contains("<TD bgcolor=#ff0099 align=center><B>0.0</B></TD>"));
	}

	@Test
	public void servletsFallBackOnEmptyOrBadFields() throws Exception {
		String page = page(new MassCalcServlet(), "comp", "");
		// An empty field falls back to the default composition and mass mode; a bad one prints the
		// exception message after "ERROR:".
		assertTrue(page.contains("Composition: dc34:1, Glc, Man, GlcNAc, GalNAc*2<BR>"));
		assertTrue(page.contains("Mass mode: Monoisotopic mass"));
		assertTrue(page(new MassCalcServlet(), "comp", "xyz").contains("ERROR:Unknown Composition: xyz"));

		// A non-numeric mass refills the form with the default 1493.8, and a mass with no match
		// gives no result rows.
		assertTrue(page(new CompositionServlet(), "mass_a", "abc").contains("NAME=mass_a VALUE=1493.8 "));
		assertFalse(page(new CompositionServlet(), "mass_a", "3500").contains("<TR><TD"));

		page = page(new FragmentComparing(), "struct1", "", "adduct", "", "monoavg", "avg");
		assertTrue(page.contains("Structure1: dc36:1-Hex3Me-Hex3Me-HexNAc3Me-HexNAc3Me-HexNAc4Me<BR>"));
		assertTrue(page.contains("Adduct ion: No adduct<BR>"));
		assertTrue(page.contains("Mass mode: Average<BR>"));

		// With no parameters at all, every getParameter returns null and the page still renders
		// with its defaults.
		assertTrue(page(new SpctrumAlignment()).contains("1637.8142"));
	}
}
