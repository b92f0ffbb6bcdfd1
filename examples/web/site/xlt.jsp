<%-- blx:xlt shows the text of the translation file picked by the Accept-Language header --%>
<html><head><title>Translation</title></head>
<body>
<blx:xltFile file="/WEB-INF/greeting.txt">
<p><blx:xlt ref="Hello">Hello</blx:xlt>, <blx:xlt ref="World">world</blx:xlt>!</p>
</blx:xltFile>
</body></html>
