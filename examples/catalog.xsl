<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <table>
      <tr><th>$Title</th><th>$Author</th></tr>
      <xsl:for-each select="catalog/book">
        <tr><td><xsl:value-of select="title"/></td><td><xsl:value-of select="author"/></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
