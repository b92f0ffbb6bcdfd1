part of sub
