<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:template match="/">
		{"orders": [<xsl:for-each select="orders/order">{"id": "<xsl:value-of select="@id"/>", "item": "<xsl:value-of select="."/>"}<xsl:if test="position() != last()">,</xsl:if></xsl:for-each>]}
	</xsl:template>
</xsl:stylesheet>
