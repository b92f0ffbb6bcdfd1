<%-- blx:email sends through the SMTP server on port 25 of "host" (without it, of the
     mail.host system property, else of localhost); see README --%>
<html><head><title>Mail</title></head>
<body>
<blx:email host="127.0.0.1" from="shop@example.com">
<blx:emailTo>customer@example.com</blx:emailTo>
<blx:emailCc>office@example.com</blx:emailCc>
<blx:emailSubject>Your order</blx:emailSubject>
Thank you for your order.
<blx:emailAttach name="order.txt" contentType="text/plain" targetFilename="order.txt" plainText="yes">1 apple</blx:emailAttach>
</blx:email>
<p>Mail sent to customer@example.com.</p>
</body></html>
