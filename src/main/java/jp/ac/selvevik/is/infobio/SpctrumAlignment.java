/*
 * Serves an HTML page that compares two peak lists. The page echoes the input form and tabulates
 * every mass difference between the two lists. Pairs whose difference recurs in a later pair of
 * peaks are coloured by the size of the difference. Each cell is labelled when its absolute
 * difference matches one of a few fixed mass values within the tolerance. Every request redraws
 * the whole page from the sp1, sp2 and tolerance parameters, falling back to built-in example
 * spectra and a 1.0 tolerance.
 */
package jp.ac.selvevik.is.infobio;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SpectrumAlignment
 */
public class SpctrumAlignment extends HttpServlet{
  
  public void service(HttpServletRequest req, HttpServletResponse res)
    throws ServletException,IOException{
    
    res.setContentType("text/html");
    PrintWriter out = res.getWriter();

    double[] spectrum1;
    try{
      // Any character other than a digit or dot separates values, so commas, spaces and newlines
      // all work.
      String[] tmp1 = req.getParameter("sp1").split("[^\\.\\d]");
      List<Double> tmp2 = new ArrayList<Double>();
      for(String str : tmp1){
        try{
          // Empty tokens from consecutive separators fail to parse here and are logged and
          // skipped.
          tmp2.add(Double.parseDouble(str));
        }catch(Exception e){
          System.err.println(e);
        }
      }
      spectrum1 = new double[tmp2.size()];
      Iterator<Double> iter = tmp2.iterator();
      int i = 0;
      while(iter.hasNext())
        spectrum1[i++] = iter.next();
    }catch(Exception e){
      // A missing sp1 parameter makes getParameter return null, so split throws and this example
      // list is used instead.
      spectrum1 = new double[]{ // example
        568.1277,
        656.0609,
        672.0352,
        1038.3757,
        1056.3867,
        1056.9378,
        1057.3902,
        1072.358,
        1073.3609,
        1259.4545,
        1368.6981,
        1637.8142,
      };
    }
    
    double[] spectrum2;
    try{
      String[] tmp1 = req.getParameter("sp2").split("[^\\.\\d]");
      List<Double> tmp2 = new ArrayList<Double>();
      for(String str : tmp1){
        try{
          tmp2.add(Double.parseDouble(str));
        }catch(Exception e){
          System.err.println(e);
        }
      }
      spectrum2 = new double[tmp2.size()];
      Iterator<Double> iter = tmp2.iterator();
      int i = 0;
      while(iter.hasNext())
        spectrum2[i++] = iter.next();
    }catch(Exception e){
      spectrum2= new double[]{ // example
        568.1277,
        656.0609,
        672.0352,
        1038.3757,
        1056.3867,
        1056.9378,
        1057.3902,
        1072.358,
        1073.3609,
        1259.4545,
        1368.6981,
        1637.8142,
      };
    }

    double tolerance;
    try{
      tolerance = Double.parseDouble(req.getParameter("tolerance"));
    }catch(Exception e){
      tolerance = 1.0;
    }

    // Both lists are sorted, so the index order used in the pair search below is mass order.
    Arrays.sort(spectrum1);
    Arrays.sort(spectrum2);
    out.println("<HTML><HEAD><TITLE>Spctrum Alignment</TITLE></HEAD><BODY>");
    out.println("<FONT SIZE=+2>Spctrum Alignment</FONT><BR>");
    out.println("<FORM>");
    out.println("<BR>");
    out.println("Spctrum1: <TEXTAREA name=sp1 rows=20>");
    for(double peak : spectrum1){
      out.println(peak);
    }
    out.println("</TEXTAREA>");
    out.println("Spctrum2: <TEXTAREA name=sp2 rows=20>");
    for(double peak : spectrum2){
      out.println(peak);
    }
    out.println("</TEXTAREA><BR><BR>");
    out.println("Mass tolerance (Da): <INPUT type=text name=tolerance value="+tolerance+">");
    out.println("<INPUT type=submit>");
    out.println("</FORM><BR>");

    double[][] diff = new double[spectrum1.length][spectrum2.length];
    for(int i=0;i<spectrum1.length;i++){
      for(int j=0;j<spectrum2.length;j++){
        diff[i][j] = spectrum1[i] - spectrum2[j];
      }
    }

    boolean[][] selected = new boolean[spectrum1.length][spectrum2.length];
    // Marks pair (p,q) and every later pair (i,j), with i>p and j>q, whose differences agree
    // within the tolerance. A cell is kept only if its shift recurs further along both spectra.
    // The four nested loops grow with the square of each spectrum's length.
    for(int p=0;p<spectrum1.length-1;p++){
      for(int q=0;q<spectrum2.length-1;q++){
        for(int i=p+1;i<spectrum1.length;i++){
          for(int j=q+1;j<spectrum2.length;j++){
            if(Math.abs(diff[p][q] - diff[i][j]) < tolerance){
              selected[p][q] = true;
              selected[i][j] = true;
            }
          }
        }
      }
    }
    // Both bounds start at 0, so the colour scale always spans zero even if every selected
    // difference has the same sign.
    double maxdiff = 0.0;
    double mindiff = 0.0;
    for(int i=0;i<spectrum1.length;i++){
      for(int j=0;j<spectrum2.length;j++){
        if(maxdiff < diff[i][j] && selected[i][j])
          maxdiff = diff[i][j];
        if(mindiff > diff[i][j] && selected[i][j])
          mindiff = diff[i][j];
      }
    }
    String[][] color = new String[spectrum1.length][spectrum2.length];
    for(int i=0;i<spectrum1.length;i++){
      for(int j=0;j<spectrum2.length;j++){
        String r,g,b;
        if(selected[i][j]){
          // Hue runs from 0 at the most negative selected difference to 0.9 at the most positive,
          // which keeps the two ends from wrapping to the same colour.
          Color tmp = Color.getHSBColor((float)(0.9*(diff[i][j]-mindiff)/(maxdiff-mindiff)),1.0f,1.0f);
          r = String.format("%02x", tmp.getRed());
          g = String.format("%02x", tmp.getGreen());
          b = String.format("%02x", tmp.getBlue());
        }else{
          // Cells not selected by the pair search are left white.
          r = g = b = "ff";
        }
        color[i][j] = "#" + r + g + b;
      }
    }
    out.println("<B>Result</B><BR>rows=Spctrum1, cols=Spctrum2<BR>");
    out.println("<TABLE border=1>");
    out.print("<TR><TD></TD>");
    for(int j=0;j<spectrum2.length;j++){
      // Each header links to the composition page with that peak's exact mass and the current
      // tolerance.
      out.print("<TH><A HREF=../composition?mass_a="+spectrum2[j]+"&tolerance="+tolerance+">"+String.format("%.1f",spectrum2[j])+"</A></TH>");
    }
    out.println("</TR>");
    for(int i=0;i<spectrum1.length;i++){
      out.print("<TR><TH><A HREF=../composition?mass_a="+spectrum1[i]+"&tolerance="+tolerance+">"+String.format("%.1f",spectrum1[i])+"</A></TH>");
      for(int j=0;j<spectrum2.length;j++){
        final double dHex = 146.06;
        final double dHexMe = 160.07;
        final double Hex = 162.05;
        final double HexNAc = 203.08;
        final double Water = 18.01;
        final double CHH = 14.02;
        // The checks run in this order and the first match wins. With tolerance 1.0, 161.06 falls
        // in both the dHexMe and Hex windows and is labelled dHexMe.
        if(dHex-tolerance<Math.abs(diff[i][j])&&
           Math.abs(diff[i][j])<dHex+tolerance){
          out.print("<TD bgcolor="+color[i][j]+" align=center>"+String.format("%.1f",diff[i][j])+"<BR>(dHex)</TD>");
        }else if(dHexMe-tolerance<Math.abs(diff[i][j])&&
           Math.abs(diff[i][j])<dHexMe+tolerance){
          out.print("<TD bgcolor="+color[i][j]+" align=center>"+String.format("%.1f",diff[i][j])+"<BR>(dHexMe)</TD>");
        }else if(Hex-tolerance<Math.abs(diff[i][j])&&
           Math.abs(diff[i][j])<Hex+tolerance){
          out.print("<TD bgcolor="+color[i][j]+" align=center>"+String.format("%.1f",diff[i][j])+"<BR>(Hex)</TD>");
        }else if(HexNAc-tolerance<Math.abs(diff[i][j])&&
           Math.abs(diff[i][j])<HexNAc+tolerance){
          out.print("<TD bgcolor="+color[i][j]+" align=center>"+String.format("%.1f",diff[i][j])+"<BR>(HexNAc)</TD>");
        }else if(Water-tolerance<Math.abs(diff[i][j])&&
           Math.abs(diff[i][j])<Water+tolerance){
          out.print("<TD bgcolor="+color[i][j]+" align=center><I>"+String.format("%.1f",diff[i][j])+"</I></TD>");
        }else if(Math.abs(diff[i][j])%CHH<tolerance){
          out.print("<TD bgcolor="+color[i][j]+" align=center><B>"+String.format("%.1f",diff[i][j])+"</B></TD>");
        }else{
          out.print("<TD bgcolor="+color[i][j]+" align=center>"+String.format("%.1f",diff[i][j])+"</TD>");
        }
      }
      out.println("</TR>");
    }
    out.println("</TABLE><BR>");
    out.println("<Div Align=right><FONT color=gray>(c) Example Author</FONT></Div><BR>");
    out.println("<A HREF=../>Back</A>");
    // The page ends by loading an analytics script and recording a page view, with errors
    // swallowed in the browser.
    out.println("<script type=\"text/javascript\">");
    out.println("var gaJsHost = ((\"https:\" == document.location.protocol) ? \"https://ssl.\" : \"http://www.\");");
    out.println("document.write(unescape(\"%3Cscript src='\" + gaJsHost + \"google-analytics.com/ga.js' type='text/javascript'%3E%3C/script%3E\"));");
    out.println("</script>");
    out.println("<script type=\"text/javascript\">");
    out.println("try {");
    out.println("var pageTracker = _gat._getTracker(\"UA-XXXXXXX-X\");");
    out.println("pageTracker._trackPageview();");
    out.println("} catch(err) {}</script>");
    out.println("</BODY></HTML>");
  }
}
