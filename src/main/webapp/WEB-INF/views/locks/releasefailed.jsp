<html><body><p>The lock could not be released.</p></body></html>
