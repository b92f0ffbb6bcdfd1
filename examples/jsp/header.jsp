<html><head><title>Hello</title></head><body>
