<html><body><p>Lock released.</p></body></html>
